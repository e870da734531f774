/*
 * A level editor screen. The user places element types from a palette on the right onto a level
 * stage, selects an element to edit its body, joint or trigger settings in a shared properties
 * window, moves it with the arrow keys and pans the view by dragging empty space. Selection runs
 * through mSelectCallback, which each LGElement receives at creation; the callback highlights
 * related elements and refills mWindowProp. A Level is built from the stage's actors and then
 * saved as JSON to external storage, read back through loadLevel, or copied into a gameplay
 * screen. Input goes to the HUD stage first, then the level stage, then this screen's own
 * handlers, then the gesture detector.
 */
package com.lordalin.tinyhope;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.Logger;
import com.lordalin.tinyhope.model.ElementType;
import com.lordalin.tinyhope.model.LGElement;
import com.lordalin.tinyhope.model.Level;
import com.lordalin.tinyhope.model.LevelBodyElement;
import com.lordalin.tinyhope.model.LevelElement;
import com.lordalin.tinyhope.model.LevelJointElement;
import com.lordalin.tinyhope.model.LevelTriggerElement;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.ElementTypesManager;
import com.lordalin.tinyhope.util.ScreenManager;
import com.lordalin.tinyhope.util.Tools;

import java.util.ArrayList;

public class LevelGenerator implements Screen, InputProcessor
{
	// Local members
	private long mLastElmId = 0;
	/**
	 * The element whose properties are shown, or null when nothing is selected. The delete, reset
	 * and clone buttons, the zIndex field, keyDown and several property listeners act on it.
	 */
	private LGElement mSelectedElm;
	/**
	 * Kept in step with the Bckg field by that field's key listener and by loadLevel.
	 * generateLevel writes it into the Level.
	 */
	private String levelBckg = Level.BCKG_NAME_DEFAULT;
	/**
	 * Level width in world units. render tiles the grid across it, and generateLevel writes it
	 * into the Level.
	 */
	private float levelWidth = Tools.BASELINE_WIDTH;
	/**
	 * World-space ends of the line that render draws while a body or trigger picker button is
	 * dragged. The drag listeners set both points and set them back to null on touch up, and
	 * render draws the line only while both are non-null.
	 */
	private Vector2 mDragStartPoint;
	private Vector2 mDragEndPoint;
	/**
	 * Set and cleared by keyDown and keyUp. While it is true, arrow-key moves step 10 units
	 * instead of 1.
	 */
	private boolean isShiftPressed = false;

	/**
	 * The one properties window, shared by the body, joint and trigger views. The first show
	 * method to need it creates it with its own size and position; later calls clear and refill
	 * it, so its size stays as the first view set it until dropSelection removes it.
	 */
	private Window mWindowProp;

	/**
	 * Handed to each LGElement through create(), and run when that element is selected. It
	 * unselects the previous element first, so that element's joint or trigger highlights go back
	 * to white before the new element's highlights are painted.
	 */
	private Callback<LGElement> mSelectCallback = new Callback<LGElement>()
	{
		@Override public void onCallback( LGElement pLGElm )
		{
			if( mSelectedElm != null )
				unselectElement();

			mSelectedElm = pLGElm;
			mSelectedElm.markAsSelected();

			// The properties view is chosen by the class of the element's model. A joint also
			// paints its body A red and its body B blue, so the user can see which end is which.
			LevelElement levelElm = mSelectedElm.mLevelElement;
			if( levelElm instanceof LevelBodyElement )
			{
				LevelBodyElement levelBodyElm = (LevelBodyElement) levelElm;
				showBodyProperties( levelBodyElm );
			}
			else if( levelElm instanceof LevelJointElement )
			{
				LevelJointElement levelJointElm = (LevelJointElement) levelElm;
				// An id of 0, or the id of a deleted element, finds nothing and returns null, so
				// the null checks skip the highlight.
				LGElement elmA = getLGElementById( levelJointElm.compAId );
				LGElement elmB = getLGElementById( levelJointElm.compBId );
				if( elmA != null )
					elmA.getMainActor().setColor( Color.RED );
				if( elmB != null )
					elmB.getMainActor().setColor( Color.BLUE );

				showJointProperties( levelJointElm );
			}
			else if( levelElm instanceof LevelTriggerElement )
			{
				LevelTriggerElement levelTriggerElm = (LevelTriggerElement) levelElm;
				showTriggerProperties( levelTriggerElm );
			}

			// The zIndex field is shared HUD state. It is found by the name given in the
			// constructor and is set to the selected element's current value.
			String strZIndex = String.valueOf(mSelectedElm.getZIndex());
			TextField zIndexField = ((TextField)mStageHUD.getRoot().findActor( "zIndexField" ));
			zIndexField.setText(strZIndex);
		}
	};

	/**
	 * Last in the input chain. It handles only pan, moving the camera against the drag so the view
	 * follows the finger; every other gesture returns false.
	 */
	private GestureDetector mGestureDetector = new GestureDetector( new GestureDetector.GestureListener()
	{

		@Override
		public boolean touchDown( float x, float y, int pointer, int button )
		{
			return false;
		}

		@Override
		public boolean tap( float x, float y, int count, int button )
		{
			return false;
		}

		@Override
		public boolean longPress( float x, float y )
		{
			return false;
		}

		@Override
		public boolean fling( float velocityX, float velocityY, int button )
		{
			return false;
		}

		@Override
		public boolean pan( float x, float y, float deltaX, float deltaY )
		{
			// Screen y grows downward while world y grows upward, hence the opposite signs.
			// Example: a drag with deltaX 5 and deltaY 5 moves the camera 5 to the left and 5 up.
			mCamera.position.x -= deltaX;
			mCamera.position.y += deltaY;

			return false;
		}

		@Override
		public boolean panStop( float x, float y, int pointer, int button )
		{
			return false;
		}

		@Override
		public boolean zoom( float initialDistance, float distance )
		{
			return false;
		}

		@Override
		public boolean pinch( Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2 )
		{
			return false;
		}

	});

// Listeners
	ClickListener playListener = new ClickListener()
	{
		@Override public void clicked( InputEvent event, float x, float y )
		{
			ScreenManager sMgr = ScreenManager.getInstance();
			// The level is generated from the stage at click time and a copy of it is handed to
			// the pushed gameplay screen, so the play's runtime state (a button's joint, trigger
			// flags) stays out of the elements that save and clone write as JSON.
			Json json = new Json();
			sMgr.pushScreen( new GamePlayScreen( json.fromJson( Level.class, json.toJson( generateLevel() ) ) ) );
		}
	};

	ClickListener loadListener = new ClickListener()
	{
		@Override public void clicked( InputEvent event, float x, float y )
		{
			showLevelsModal();
		}
	};

	ClickListener saveListener = new ClickListener()
	{
		@Override public void clicked( InputEvent event, float x, float y )
		{
			Input.TextInputListener l = new Input.TextInputListener()
			{
				// Writes the level as JSON under levels/ in external storage, using the typed
				// name. The false argument overwrites any file of that name instead of appending
				// to it. Cancelling writes nothing.
				@Override public void input( String pFileName )
				{
					Json json = new Json();
					FileHandle file = Gdx.files.external( "levels/" + pFileName );

					file.writeString( json.toJson( generateLevel() ), false );
				}

				@Override public void canceled()
				{}
			};
			// The dialog does not block: the listener runs later, so generateLevel sees the stage
			// as it is when the name is confirmed.
			Gdx.input.getTextInput( l, "Save Level", "level_1.lev" );
		}
	};

	ClickListener clearListener = new ClickListener()
	{
		@Override public void clicked( InputEvent event, float x, float y )
		{
			// New elements start again at id 1. The stage is emptied at the same time, so no two
			// elements share an id.
			mLastElmId = 0;
			mStageLevel.clear();
			// The selection and its properties window went with the elements.
			dropSelection();
		}
	};

	ClickListener deleteListener = new ClickListener()
	{
		// Removing the actor takes it out of generateLevel and out of every id lookup. Joints and
		// triggers that point at its id keep that id.
		@Override public void clicked( InputEvent event, float x, float y )
		{
			if( mSelectedElm != null )
				mSelectedElm.remove();
		}
	};

	ClickListener resetListener = new ClickListener()
	{
		@Override public void clicked( InputEvent event, float x, float y )
		{
			if( mSelectedElm != null )
				mSelectedElm.reset();
		}
	};

	ClickListener cloneListener = new ClickListener()
	{
		@Override public void clicked( InputEvent event, float x, float y )
		{
			if( mSelectedElm != null )
			{
				// The clone gets the next id, so joint and trigger id lookups can tell it apart
				// from its source. Example: with mLastElmId at 7, the clone gets id 8.
				LGElement clonedComponent = mSelectedElm.getCloned();
				clonedComponent.mLevelElement.id = ++mLastElmId;
				mStageLevel.addActor( clonedComponent );
			}
		}
	};

// LibGDX members
	private OrthographicCamera mCamera = new OrthographicCamera();
	/**
	 * Holds only LGElement actors: getLGElementById, getLGElementsByGroup, getTouchedComponent and
	 * generateLevel all cast each actor to LGElement. It draws through mCamera, so panning moves
	 * the level but not the HUD.
	 */
	private Stage mStageLevel = new Stage();
	/**
	 * Holds the palette, the bottom panel, the level window and the properties window in screen
	 * coordinates, under its own camera. It comes first in the input chain, so UI widgets get
	 * touches and keys before the level does.
	 */
	private Stage mStageHUD = new Stage()
	{
		/**
		 * The number fields parse their text at every key, and a number being typed ("-", "-.")
		 * is no number yet: the element keeps its last value until the text parses.
		 */
		@Override public boolean keyTyped( char character )
		{
			try
			{
				return super.keyTyped( character );
			}
			catch( NumberFormatException e )
			{
				return true;
			}
		}
	};
	private Skin mSkin;
	private SpriteBatch mBatch;
	/**
	 * Draws the drag line in render.
	 */
	private ShapeRenderer mShapeRenderer = new ShapeRenderer();

	/**
	 * The grid tile that render repeats across the level area.
	 */
	private Sprite mBckg;

	/**
	 * Builds every HUD widget once. Positions come from the window size at this moment, and resize
	 * leaves them as they are.
	 */
	public LevelGenerator()
	{
		// The level stage shares the camera that the gesture detector pans and that the drag
		// listeners unproject through, so all three work in the same view.
		mStageLevel.setCamera( mCamera );
		mStageLevel.setViewport( Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false  );

		mSkin = new Skin( Gdx.files.internal("data/uiskin.json") );
		NinePatch ninePatch = mSkin.getPatch( "default-round" );

		mBatch = new SpriteBatch();

		// Create components grid background
		mBckg = new Sprite( AssetsHandler.findRegion( "grid" ) );

		// Back
		TextButton backButton = new TextButton("Back", mSkin);
		// Top-left corner with a 10 pixel margin, since y grows upward in stage coordinates.
		backButton.setPosition( 10, Gdx.graphics.getHeight() - backButton.getHeight() - 10 );
		backButton.addListener( new ClickListener()
		{
			@Override public void clicked( InputEvent event, float x, float y )
			{
				ScreenManager sMgr = ScreenManager.getInstance();
				// Returns to the screen that pushed this editor.
				sMgr.popScreen();
			}
		} );
		mStageHUD.addActor( backButton );

		// Components Box
		Table mytable = new Table();

		// One palette image for each registered element type, stacked one per row with 10 pixels
		// below each.
		for( final ElementType elementType : ElementTypesManager.getInstance().mElementTypes)
		{

			Logger logger = new Logger( "TH", Application.LOG_INFO );
			logger.info(elementType.mKeyTexReg);
			// Logs each palette texture key at info level under the TH tag.
			Image imgComponentBox = new Image( AssetsHandler.findRegion( elementType.mKeyTexReg ) );
			mytable.add( imgComponentBox ).padBottom( 10 );
			mytable.row();

			imgComponentBox.addListener( new ClickListener()
			{
				@Override public void clicked( InputEvent event, float x, float y )
				{
					// Each click makes a new element with the next id, wires it to
					// mSelectCallback, and places it at the camera centre, the middle of the
					// visible level.
					LGElement lComponent = new LGElement( ++mLastElmId, elementType );
					lComponent.create( mSelectCallback );
					lComponent.setPosition( mCamera.position.x,  mCamera.position.y );
					mStageLevel.addActor( lComponent );
				}
			} );
		}

		// Scrolls vertically only. The panel is 150 pixels wide and runs the full window height
		// along the right edge.
		ScrollPane componentsPanel = new ScrollPane(mytable, mSkin);
		componentsPanel.setScrollingDisabled(true, false);
		componentsPanel.setWidth( 150 );
		componentsPanel.setHeight( Gdx.graphics.getHeight() );
		componentsPanel.setPosition( Gdx.graphics.getWidth() - componentsPanel.getWidth(), 0 );
		mStageHUD.addActor( componentsPanel );

		// Create Bottom Left Panel

		// Bckg
		Label lBckgLabel = new Label("Bckg:", mSkin);
		TextField lBckgField = new TextField("", mSkin);
		lBckgField.setName( "levelBckgField" );
		lBckgField.setText( levelBckg );
		lBckgField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				// Each keystroke copies the whole text, so levelBckg always matches the field,
				// empty text included.
				levelBckg = textField.getText();
			}
		} );

		// Width
		Label lWidthLabel = new Label("Width:", mSkin);
		TextField lWidthField = new TextField("", mSkin);
		lWidthField.setName( "levelWidthField" );
		lWidthField.setText( String.valueOf( levelWidth  ) );
		lWidthField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				// Empty text leaves levelWidth as it was. Example: typing 2400 sets it to 2.0,
				// then 24.0, then 240.0, then 2400.0, one digit at a time.
				String strWidth = textField.getText();
				if( !"".equals( strWidth ) )
					levelWidth = Float.valueOf( strWidth );
			}
		} );

		Label zIndexLabel = new Label("zIndex:", mSkin);
		TextField zIndexField = new TextField("", mSkin);
		zIndexField.setName( "zIndexField" );
		// Only digits and backspace get through, so the field holds a non-negative integer or
		// nothing.
		zIndexField.setTextFieldFilter( new TextField.TextFieldFilter()
		{
			@Override public boolean acceptChar( TextField textField, char key )
			{
				if( key == '\b' || (key >= '0' && key <= '9')  ) return true;

				return false;
			}
		} );
		zIndexField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				// Empty text counts as index 0. A run of digits beyond the int range throws
				// NumberFormatException, which the HUD stage absorbs.
				int index = 0;
				String strIndex = textField.getText();
				if( !"".equals( strIndex ) )
					index = Integer.valueOf( strIndex );

				// With nothing selected, the typed index goes nowhere; the next selection
				// overwrites the field.
				if( mSelectedElm != null )
					mSelectedElm.setZIndex( index );
			}
		} );

		TextButton deleteButton = new TextButton("Delete",mSkin);
		deleteButton.padLeft( 10 ).padRight( 10 );
		deleteButton.addListener( deleteListener );

		TextButton resetButton = new TextButton("Reset",mSkin);
		resetButton.padLeft( 10 ).padRight( 10 );
		resetButton.addListener( resetListener );

		TextButton cloneButton = new TextButton("Clone",mSkin);
		cloneButton.padLeft( 10 ).padRight( 10 );
		cloneButton.addListener( cloneListener );

		// Create table
		Table tab = new Table();
		// Bottom-left panel, 700 by 50, with the rounded nine-patch from the skin as its
		// background.
		tab.setHeight( 50 );
		tab.setWidth( 700 );
		tab.setPosition( 20, 10 );
		tab.setBackground( new NinePatchDrawable( ninePatch ) );

		tab.add( lBckgLabel ).padRight( 10 );
		tab.add( lBckgField ).padRight( 15 ).width( 80 );
		tab.add( lWidthLabel ).padRight( 10 );
		tab.add( lWidthField ).padRight( 15 ).width( 60 );
		tab.add( zIndexLabel ).padRight( 10 );
		tab.add( zIndexField ).padRight( 15 ).width( 40 );

		tab.add( deleteButton ).padRight( 15 );
		tab.add( resetButton ).padRight( 15 );
		tab.add( cloneButton );

		mStageHUD.addActor( tab );

		// Window
		Window window = new Window("Level", mSkin);
		window.setSize(130, 95);
		// Sits 10 pixels left of the palette and 10 pixels below the top edge.
		window.setPosition( Gdx.graphics.getWidth() - componentsPanel.getWidth() - window.getWidth() - 10, Gdx.graphics.getHeight() - window.getHeight() - 10);

		// The first row stretches both ways, the second only horizontally.
		window.row().expand(true, true);
		TextButton playButton = new TextButton("Play",mSkin);
		playButton.addListener( playListener );
		window.add( playButton.padLeft( 10 ).padRight( 10 ) ).fillX();

		TextButton clearButton = new TextButton("Clear",mSkin);
		clearButton.addListener( clearListener );
		window.add( clearButton.padLeft( 10 ).padRight( 10 ) ).fillX();

		window.row().expand(true, false);
		TextButton loadButton = new TextButton("Load",mSkin);
		loadButton.addListener( loadListener );
		window.add( loadButton.padLeft( 10 ).padRight( 10 ) ).fillX();

		TextButton saveButton = new TextButton("Save",mSkin);
		saveButton.addListener( saveListener );
		window.add( saveButton.padLeft( 10 ).padRight( 10 ) ).fillX();

		mStageHUD.addActor( window );
	}

	/**
	 * A linear search of the level stage by model id. It returns the first match or null. Unset
	 * joint ends hold id 0; ids from the palette and from clone are pre-incremented from 0, so
	 * those elements never get id 0.
	 */
	public LGElement getLGElementById( long pId )
	{
		LGElement comp;
		for( Actor actor : mStageLevel.getActors() )
		{
			comp = (LGElement)actor;
			if( comp.mLevelElement.id == pId )
				return comp;
		}
		return null;
	}

	/**
	 * Returns every element whose group key equals the given key, the selected one included. An
	 * empty key matches nothing, so an ungrouped element always gets an empty array. keyDown uses
	 * this to move a whole group together.
	 */
	public Array<LGElement> getLGElementsByGroup( String pGroupKey )
	{
		Array<LGElement> elementsByGroup = new Array<LGElement>();

		if( !pGroupKey.isEmpty() )
		{
			LGElement comp;
			for( Actor actor : mStageLevel.getActors() )
			{
				comp = (LGElement)actor;
				if( !comp.mLevelElement.groupKey.isEmpty() && comp.mLevelElement.groupKey.equals( pGroupKey ) )
					elementsByGroup.add( comp );
			}
		}

		return elementsByGroup;
	}

	/**
	 * Fills mWindowProp with the joint's rows: angle, joint type, limit, motor speed, force, the
	 * two actions, and the body A and body B pickers. Each widget writes straight into the given
	 * model when it changes.
	 */
	private void showJointProperties( final LevelJointElement pLevelJointElm )
	{
		// Listener
		ClickListener dragListener = new ClickListener()
		{
			// The element last highlighted during this drag, kept so it can be set back to white
			// when the pointer leaves it. Both picker buttons share this listener, and so this
			// field.
			private LGElement prevComp;

			@Override public boolean touchDown( InputEvent event, float x, float y, int pointer, int button )
			{
				// The position is read from Gdx.input rather than from the event's local x and y,
				// and is unprojected through the level camera, so the point lands in level world
				// space, where the elements are.
				Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
				mCamera.unproject(pos);
				mDragStartPoint = new Vector2( pos.x, pos.y );

				return super.touchDown( event, x, y, pointer, button );
			}

			@Override public void touchDragged( InputEvent event, float x, float y, int pointer )
			{
				Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
				mCamera.unproject(pos);
				mDragEndPoint = new Vector2( pos.x, pos.y );

				// While dragging, the element under the pointer is painted in the colour of the
				// end being picked: red for A, blue for B.
				LGElement lComp = getTouchedComponent( mDragEndPoint );
				if( lComp != null )
				{
					TextButton btn = (TextButton)event.getListenerActor();
					if( "BodyA".equals( btn.getName() ) )
						lComp.getMainActor().setColor( Color.RED );
					else if( "BodyB".equals( btn.getName() ) )
						lComp.getMainActor().setColor( Color.BLUE );
				}
				else if( prevComp != null )
					prevComp.getMainActor().setColor( Color.WHITE );

				// Example: moving onto element 4 paints it and sets prevComp to 4; moving on to
				// empty space paints 4 white and sets prevComp to null.
				if( prevComp != lComp )
					prevComp = lComp;

				super.touchDragged( event, x, y, pointer );
			}

			@Override public void touchUp( InputEvent event, float x, float y, int pointer, int button )
			{
				Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
				mCamera.unproject(pos);
				mDragEndPoint = new Vector2( pos.x, pos.y );

				// Dropping on an element stores its id as the chosen end and shows that end's
				// colour on the button. Dropping on empty space leaves the joint unchanged.
				LGElement lComp = getTouchedComponent( mDragEndPoint );
				if( lComp != null )
				{
					TextButton btn = (TextButton)event.getListenerActor();
					if( "BodyA".equals( btn.getName() ) )
					{
						btn.setText( "RED" );
						pLevelJointElm.compAId = lComp.mLevelElement.id;
					}
					else if( "BodyB".equals( btn.getName() ) )
					{
						btn.setText( "BLUE" );
						pLevelJointElm.compBId = lComp.mLevelElement.id;
					}
				}
				// Clearing both points stops render from drawing the drag line.
				mDragStartPoint = null;
				mDragEndPoint = null;

				super.touchUp( event, x, y, pointer, button );
			}
		};

		ClickListener clearListener = new ClickListener()
		{
			@Override public void touchUp( InputEvent event, float x, float y, int pointer, int button )
			{
				TextButton btn = (TextButton)event.getListenerActor();

				// Each X button is named after the end it clears. An end that is already 0 needs
				// nothing done.
				if( "BodyAClear".equals( btn.getName() ) )
				{
					if( pLevelJointElm.compAId != 0 )
					{
						// The matching picker button is found by name among the window's children,
						// so its label can go back to the unset text.
						for( Actor actor : btn.getParent().getChildren() )
						{
							if( "BodyA".equals( actor.getName() ) )
							{
								TextButton tButton = (TextButton)actor;
								tButton.setText( "..." );
							}
						}

						// Null once that body has been deleted.
						LGElement lgElm = getLGElementById( pLevelJointElm.compAId );
						if( lgElm != null )
							lgElm.getMainActor().setColor( Color.WHITE );

						pLevelJointElm.compAId = 0;
					}
				}
				else if( "BodyBClear".equals( btn.getName() ) )
				{
					if( pLevelJointElm.compBId != 0 )
					{
						for( Actor actor : btn.getParent().getChildren() )
						{
							if( "BodyB".equals( actor.getName() ) )
							{
								TextButton tButton = (TextButton)actor;
								tButton.setText( "..." );
							}
						}

						// Null once that body has been deleted.
						LGElement lgElm = getLGElementById( pLevelJointElm.compBId );
						if( lgElm != null )
							lgElm.getMainActor().setColor( Color.WHITE );

						pLevelJointElm.compBId = 0;
					}
				}

				super.touchUp( event, x, y, pointer, button );
			}
		};

		// Filters
		TextField.TextFieldFilter floatFilter = new TextField.TextFieldFilter()
		{
			@Override public boolean acceptChar( TextField textField, char key )
			{
				boolean isValid = false;
				String strField = textField.getText();

				if( Character.isDigit( key ) )
					isValid = true;

				if( ( key == '-' ) && ( !strField.contains( "-" ) ) )
					isValid = true;

				if( ( key == '.' ) && ( !strField.contains( "." ) ) )
					isValid = true;

				return isValid;
			}
		};

		// If this view is the first to need the window, it is created at 190 by 330.
		if( mWindowProp == null )
		{
			mWindowProp = new Window("Properties", mSkin);
			mWindowProp.setSize(190, 330);
			mWindowProp.setPosition( Gdx.graphics.getWidth() - mWindowProp.getWidth() - 160, Gdx.graphics.getHeight() - 340 );

			mStageHUD.addActor( mWindowProp );
		}
		else
			mWindowProp.clear();

		// Angle
		String strAngle = String.valueOf( mSelectedElm.getRotation() );

		mWindowProp.row().expand(true, true);
		Label angleLabel = new Label( "Angle", mSkin );
		mWindowProp.add( angleLabel ).fillX();

		TextField angleField = new TextField( strAngle, mSkin );
		angleField.setTextFieldFilter( floatFilter );
		angleField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				// Empty text sets the rotation to 0 degrees.
				float angle = 0;
				String strAngle = textField.getText();
				if( !strAngle.isEmpty() )
					angle = Float.parseFloat( strAngle );

				mSelectedElm.setRotation( angle );
			}
		} );
		mWindowProp.add( angleField ).width( 120 ).fillX().colspan( 2 );

		// Joint Config
		// Joint Type
		mWindowProp.row().expand(true, true);
		Label jointTypeLabel = new Label( "Type", mSkin );
		mWindowProp.add( jointTypeLabel ).fillX();

		SelectBox jointTypeSelectBox = new SelectBox( new String[]{ "Angular", "Linear", "Pulley" }, mSkin );
		jointTypeSelectBox.addListener( new ChangeListener()
		{
			@Override public void changed( ChangeEvent event, Actor actor )
			{
				int selIndex = ((SelectBox)actor).getSelectionIndex();
				// The select box entries must stay in the same order as the JointType constants,
				// because the index is turned into a constant here and the ordinal is turned back
				// into an index below. Reordering either side maps a choice to the wrong type.
				pLevelJointElm.jointType = LevelJointElement.JointType.values()[selIndex];
			}
		} );
		int jointTypeIndex = pLevelJointElm.jointType.ordinal();
		jointTypeSelectBox.setSelection( jointTypeIndex );
		mWindowProp.add( jointTypeSelectBox ).fillX().colspan( 2 );

		// Limit Angle
		mWindowProp.row().expand(true, true);
		Label limitLabel = new Label( "Limit", mSkin );
		mWindowProp.add( limitLabel ).fillX();

		CheckBox limitCheck = new CheckBox( "", mSkin );
		limitCheck.addListener( new ClickListener()
		{
			@Override public void touchUp( InputEvent event, float x, float y, int pointer, int button )
			{
				CheckBox check = (CheckBox)event.getListenerActor();
				pLevelJointElm.limit = check.isChecked();

				super.touchUp( event, x, y, pointer, button );
			}
		} );
		limitCheck.setChecked( pLevelJointElm.limit );
		mWindowProp.add( limitCheck ).width( 20 ).fillX();

		// One field edits a one-sided limit. It shows the lower limit when that is non-zero,
		// otherwise the upper limit.
		String strLimit = String.valueOf( pLevelJointElm.limitLower != 0 ? pLevelJointElm.limitLower : pLevelJointElm.limitUpper  );
		TextField limitField = new TextField( strLimit, mSkin );
		limitField.setTextFieldFilter( floatFilter );
		limitField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float limit = 0.0f;
				String strLimit = textField.getText();
				if( !strLimit.isEmpty() )
					limit = Float.parseFloat( strLimit );

				// The sign of the typed number picks the side, and the other side is set to zero.
				// Example: -30 gives lower -30 and upper 0; 45 gives upper 45 and lower 0; 0 or
				// empty clears both.
				if( limit > 0.0f )
				{
					pLevelJointElm.limitUpper = limit;
					pLevelJointElm.limitLower = 0.0f;
				}
				else if( limit < 0.0f )
				{
					pLevelJointElm.limitUpper = 0.0f;
					pLevelJointElm.limitLower = limit;
				}
				else
				{
					pLevelJointElm.limitUpper = 0.0f;
					pLevelJointElm.limitLower = 0.0f;
				}
			}
		} );
		mWindowProp.add( limitField ).width( 80 ).fillX();

		// Motor Speed
		mWindowProp.row().expand(true, true);
		Label motorLabel = new Label( "Motor", mSkin );
		mWindowProp.add( motorLabel ).fillX();

		CheckBox motorCheck = new CheckBox( "", mSkin );
		motorCheck.addListener( new ClickListener()
		{
			@Override public void touchUp( InputEvent event, float x, float y, int pointer, int button )
			{
				CheckBox check = (CheckBox)event.getListenerActor();
				pLevelJointElm.motor = check.isChecked();

				super.touchUp( event, x, y, pointer, button );
			}
		} );
		motorCheck.setChecked( pLevelJointElm.motor );
		mWindowProp.add( motorCheck ).width( 20 ).fillX();

		String strSpeed = String.valueOf( pLevelJointElm.motorSpeed  );
		TextField speedField = new TextField( strSpeed, mSkin );
		speedField.setTextFieldFilter( floatFilter );
		speedField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key)
			{
				// Empty text sets the speed to 0.
				float speed = 0.0f;
				String strSpeed = textField.getText();
				if( !strSpeed.isEmpty() )
					speed = Float.parseFloat( strSpeed );

				pLevelJointElm.motorSpeed = speed;
			}
		} );
		mWindowProp.add( speedField ).width( 80 ).fillX();

		// Motor Force
		mWindowProp.row().expand(true, true);
		Label motorForceLabel = new Label( "Force", mSkin );
		mWindowProp.add( motorForceLabel ).fillX();

		String strForce = String.valueOf( pLevelJointElm.motorForce );
		TextField motorForceField = new TextField( strForce, mSkin );
		motorForceField.setTextFieldFilter( floatFilter );
		motorForceField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				// Empty text sets the force to 0.
				float force = 0;
				String strForce = textField.getText();
				if( !strForce.isEmpty() )
					force = Float.parseFloat( strForce );

				pLevelJointElm.motorForce = force;
			}
		} );
		mWindowProp.add( motorForceField ).width( 120 ).fillX().colspan( 2 );

		// Actions
		// On Off
		mWindowProp.row().expand(true, true);
		Label actionOffLabel = new Label( "OnOff", mSkin );
		mWindowProp.add( actionOffLabel ).fillX();

		SelectBox actionOffSelectBox = new SelectBox( new String[]{ "Mute", "Stop", "Reverse" }, mSkin );
		actionOffSelectBox.addListener( new ChangeListener()
		{
			@Override public void changed( ChangeEvent event, Actor actor )
			{
				int selIndex = ( (SelectBox)actor ).getSelectionIndex();
				// The entries must stay in the order of the ActionOff constants, because the index
				// converts both ways.
				pLevelJointElm.actionOff = LevelJointElement.ActionOff.values()[selIndex];
			}
		} );
		int actionOffIndex = pLevelJointElm.actionOff.ordinal();
		actionOffSelectBox.setSelection( actionOffIndex );
		mWindowProp.add( actionOffSelectBox ).fillX().colspan( 2 );

		// On Limit
		mWindowProp.row().expand(true, true);
		Label actionLimitLabel = new Label( "OnLimit", mSkin );
		mWindowProp.add( actionLimitLabel ).fillX();

		SelectBox actionLimitSelectBox = new SelectBox( new String[]{ "Stop", "Reverse" }, mSkin );
		actionLimitSelectBox.addListener( new ChangeListener()
		{
			@Override public void changed( ChangeEvent event, Actor actor )
			{
				int selIndex = ( (SelectBox)actor ).getSelectionIndex();
				// The entries must stay in the order of the ActionLimit constants, because the
				// index converts both ways.
				pLevelJointElm.actionLimit = LevelJointElement.ActionLimit.values()[selIndex];
			}
		} );
		int actionLimitIndex = pLevelJointElm.actionLimit.ordinal();
		actionLimitSelectBox.setSelection( actionLimitIndex );
		mWindowProp.add( actionLimitSelectBox ).fillX().colspan( 2 );

		// Body A
		String btnBodyA = "...";
		// A set end shows its colour name, matching the highlight that the select callback gave
		// that body.
		if( pLevelJointElm.compAId != 0 )
			btnBodyA = "RED";

		mWindowProp.row().expand(true, true);
		TextButton bodyABtn = new TextButton( btnBodyA,  mSkin );
		bodyABtn.setName( "BodyA" );
		// Both picker buttons share one drag listener, whose handlers tell them apart by button
		// name.
		bodyABtn.addListener( dragListener );
		mWindowProp.add( bodyABtn.padLeft( 10 ).padRight( 10 ) ).fillX().colspan( 2 );

		TextButton clearABtn = new TextButton("X", mSkin);
		clearABtn.setName( "BodyAClear" );
		clearABtn.addListener( clearListener );
		mWindowProp.add( clearABtn.padLeft( 10 ).padRight( 10 ) ).fillX();

		// Body B
		String btnBodyB = "...";
		if( pLevelJointElm.compBId != 0 )
			btnBodyB = "BLUE";

		mWindowProp.row().expand(true, true);
		TextButton bodyBBtn = new TextButton( btnBodyB,  mSkin );
		bodyBBtn.setName( "BodyB" );
		bodyBBtn.addListener( dragListener );
		mWindowProp.add( bodyBBtn.padLeft( 10 ).padRight( 10 ) ).fillX().colspan( 2 );

		TextButton clearBBtn = new TextButton("X", mSkin);
		clearBBtn.setName( "BodyBClear" );
		clearBBtn.addListener( clearListener );
		mWindowProp.add( clearBBtn.padLeft( 10 ).padRight( 10 ) ).fillX();
	}

	/**
	 * Returns the first element whose main actor box, unscaled and unrotated and placed at the
	 * element's position, strictly contains the world point, or null. Example: an element at (100,
	 * 50) with a 40 by 20 main actor matches x between 100 and 140 and y between 50 and 70, edges
	 * excluded.
	 */
	private LGElement getTouchedComponent( Vector2 pPoint )
	{
		LGElement comp;
		for( Actor actor : mStageLevel.getActors() )
		{
			comp = (LGElement)actor;

			if(     ( pPoint.x > comp.getX() ) && ( pPoint.x < comp.getX() + comp.getMainActor().getWidth() )
				&&  ( pPoint.y > comp.getY() ) && ( pPoint.y < comp.getY() + comp.getMainActor().getHeight() ) )
				return comp;
		}
		return null;
	}

	/**
	 * Fills the properties window with only the Desired W and Desired H rows of a body, built the
	 * same way as the last two rows of showBodyProperties.
	 */
	private void showScaledProperties( final LevelBodyElement pLevelBodyElm )
	{
		// Filters
		TextField.TextFieldFilter floatFilter = new TextField.TextFieldFilter()
		{
			@Override public boolean acceptChar( TextField textField, char key )
			{
				boolean isValid = false;
				String strField = textField.getText();

				if( Character.isDigit( key ) )
					isValid = true;

				if( ( key == '-' ) && ( !strField.contains( "-" ) ) )
					isValid = true;

				if( ( key == '.' ) && ( !strField.contains( "." ) ) )
					isValid = true;

				return isValid;
			}
		};

		if( mWindowProp == null )
		{
			mWindowProp = new Window("Properties", mSkin);
			mWindowProp.setSize(200, 220);
			mWindowProp.setPosition( Gdx.graphics.getWidth() - mWindowProp.getWidth() - 160, Gdx.graphics.getHeight() - 320 );

			mStageHUD.addActor( mWindowProp );
		}
		else
			mWindowProp.clear();

		// Desired Width
		float desiredWidth = pLevelBodyElm.desiredWidth == 0? mSelectedElm.getMainActor().getWidth() * Tools.GAMEWORLD_SCALE : pLevelBodyElm.desiredWidth;
		String strDesiredWidth = String.valueOf( desiredWidth );

		mWindowProp.row().expand(true, true);
		Label desiredWidthLabel = new Label( "Desired W", mSkin );
		mWindowProp.add( desiredWidthLabel ).fillX();

		TextField desiredWidthField = new TextField( strDesiredWidth, mSkin );
		desiredWidthField.setTextFieldFilter( floatFilter );
		desiredWidthField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float desiredWidth = 0;
				String strDesiredWidth = textField.getText();
				if( !strDesiredWidth.isEmpty() )
					desiredWidth = Float.parseFloat( strDesiredWidth );

				pLevelBodyElm.desiredWidth = desiredWidth;

				Actor mainActor = mSelectedElm.getMainActor();
				// The scale is the desired world width divided by the actor's pixel width, times
				// REALWORLD_SCALE. Example: a desired width of 2 on a 64 pixel actor gives 2 / 64
				// times REALWORLD_SCALE. Empty text gives 0, and so a scale of 0.
				mainActor.setScaleX( desiredWidth / mainActor.getWidth() * Tools.REALWORLD_SCALE );
			}
		} );
		mWindowProp.add( desiredWidthField ).width( 100 ).fillX();

		// Desired Height
		float desiredHeight = pLevelBodyElm.desiredHeight == 0? mSelectedElm.getMainActor().getHeight() * Tools.GAMEWORLD_SCALE : pLevelBodyElm.desiredHeight;
		String strDesiredHeight = String.valueOf( desiredHeight );

		mWindowProp.row().expand(true, true);
		Label desiredHeightLabel = new Label( "Desired H", mSkin );
		mWindowProp.add( desiredHeightLabel ).fillX();

		TextField desiredHeightField = new TextField( strDesiredHeight, mSkin );
		desiredHeightField.setTextFieldFilter( floatFilter );
		desiredHeightField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float desiredHeight = 0;
				String strDesiredHeight = textField.getText();
				if( !strDesiredHeight.isEmpty() )
					desiredHeight = Float.parseFloat( strDesiredHeight );

				pLevelBodyElm.desiredHeight = desiredHeight;

				Actor mainActor = mSelectedElm.getMainActor();
				mainActor.setScaleY( desiredHeight / mainActor.getHeight() * Tools.REALWORLD_SCALE );
			}
		} );
		mWindowProp.add( desiredHeightField ).width( 100 ).fillX();
	}

	/**
	 * Fills the properties window with every body setting, from angle and body type down to flip
	 * and desired size. Each field or box writes into the given model as it changes; angle, flip
	 * and desired size also change the element actor at once.
	 */
	private void showBodyProperties( final LevelBodyElement pLevelBodyElm )
	{
		// Filters
		TextField.TextFieldFilter floatFilter = new TextField.TextFieldFilter()
		{
			@Override public boolean acceptChar( TextField textField, char key )
			{
				boolean isValid = false;
				String strField = textField.getText();

				if( Character.isDigit( key ) )
					isValid = true;

				if( ( key == '-' ) && ( !strField.contains( "-" ) ) )
					isValid = true;

				if( ( key == '.' ) && ( !strField.contains( "." ) ) )
					isValid = true;

				return isValid;
			}
		};

		if( mWindowProp == null )
		{
			mWindowProp = new Window("Properties", mSkin);
			mWindowProp.setSize(200, 400);
			mWindowProp.setPosition( Gdx.graphics.getWidth() - mWindowProp.getWidth() - 160, Gdx.graphics.getHeight() - mWindowProp.getHeight() - 70 );

			mStageHUD.addActor( mWindowProp );
		}
		else
			mWindowProp.clear();

		// Angle
		String strAngle = String.valueOf( mSelectedElm.getRotation() );

		mWindowProp.row().expand(true, true);
		Label angleLabel = new Label( "Angle", mSkin );
		mWindowProp.add( angleLabel ).fillX();

		TextField angleField = new TextField( strAngle, mSkin );
		angleField.setTextFieldFilter( floatFilter );
		angleField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float angle = 0;
				String strAngle = textField.getText();
				if( !strAngle.isEmpty() )
					angle = Float.parseFloat( strAngle );

				mSelectedElm.setRotation( angle );
			}
		} );
		mWindowProp.add( angleField ).width( 100 ).fillX();

		// Body Type
		mWindowProp.row().expand(true, true);
		Label bodyTypeLabel = new Label( "Body Type", mSkin );
		mWindowProp.add( bodyTypeLabel ).fillX();

		SelectBox bodyTypeSelectBox = new SelectBox( new String[]{ "Static", "Kinematic", "Dynamic" }, mSkin );
		bodyTypeSelectBox.addListener( new ChangeListener()
		{
			@Override public void changed( ChangeEvent event, Actor actor )
			{
				int selIndex = ((SelectBox)actor).getSelectionIndex();
				// Static, Kinematic and Dynamic must stay in the order of the BodyType constants,
				// because the chosen index picks values()[index].
				pLevelBodyElm.bodyType = BodyDef.BodyType.values()[selIndex];
			}
		} );
		// The initial selection uses getValue rather than ordinal, so the list order must match
		// those values too.
		int bodyTypeIndex = pLevelBodyElm.bodyType.getValue();
		bodyTypeSelectBox.setSelection( bodyTypeIndex );
		mWindowProp.add( bodyTypeSelectBox ).width( 100 ).fillX();

		// Density
		String strDensity = String.valueOf( pLevelBodyElm.density );

		mWindowProp.row().expand(true, true);
		Label densityLabel = new Label( "Density", mSkin );
		mWindowProp.add( densityLabel ).fillX();

		TextField densityField = new TextField( strDensity, mSkin );
		densityField.setTextFieldFilter( floatFilter );
		densityField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float density = 0;
				String strDensity = textField.getText();
				if( !strDensity.isEmpty() )
					density = Float.parseFloat( strDensity );

				pLevelBodyElm.density = density;
			}
		} );
		mWindowProp.add( densityField ).width( 100 ).fillX();

		// Friction
		String strFriction = String.valueOf( pLevelBodyElm.friction );

		mWindowProp.row().expand(true, true);
		Label frictionLabel = new Label( "Friction", mSkin );
		mWindowProp.add( frictionLabel ).fillX();

		TextField frictionField = new TextField( strFriction, mSkin );
		frictionField.setTextFieldFilter( floatFilter );
		frictionField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float friction = 0;
				String strFriction = textField.getText();
				if( !strFriction.isEmpty() )
					friction = Float.parseFloat( strFriction );

				pLevelBodyElm.friction = friction;
			}
		} );
		mWindowProp.add( frictionField ).width( 100 ).fillX();

		// Restitution
		String strRestitution = String.valueOf( pLevelBodyElm.restitution );

		mWindowProp.row().expand(true, true);
		Label restitutionLabel = new Label( "Restitution", mSkin );
		mWindowProp.add( restitutionLabel ).fillX();

		TextField restitutionField = new TextField( strRestitution, mSkin );
		restitutionField.setTextFieldFilter( floatFilter );
		restitutionField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float restitution = 0;
				String strRestitution = textField.getText();
				if( !strRestitution.isEmpty() )
					restitution = Float.parseFloat( strRestitution );

				pLevelBodyElm.restitution = restitution;
			}
		} );
		mWindowProp.add( restitutionField ).width( 100 ).fillX();

		// Clone Time
		String strCloneTime = String.valueOf( pLevelBodyElm.cloneTime );

		mWindowProp.row().expand(true, true);
		Label cloneLabel = new Label( "Clone Time", mSkin );
		mWindowProp.add( cloneLabel ).fillX();

		TextField cloneField = new TextField( strCloneTime, mSkin );
		cloneField.setTextFieldFilter( floatFilter );
		cloneField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float cloneTime = 0;
				String strCloneTime = textField.getText();
				if( !strCloneTime.isEmpty() )
					cloneTime = Float.parseFloat( strCloneTime );

				pLevelBodyElm.cloneTime = cloneTime;
			}
		} );
		mWindowProp.add( cloneField ).width( 100 ).fillX();

		// Group Key
		String strGroupKey = pLevelBodyElm.groupKey;

		mWindowProp.row().expand(true, true);
		Label groupKeyLabel = new Label( "Group Key", mSkin );
		mWindowProp.add( groupKeyLabel ).fillX();

		TextField groupKeyField = new TextField( strGroupKey, mSkin );
		// The group key has no filter and is copied whole at each key. Elements that share a key
		// are moved together by keyDown.
		groupKeyField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				pLevelBodyElm.groupKey = textField.getText();
			}
		} );
		mWindowProp.add( groupKeyField ).width( 100 ).fillX();

		// Angular Damping
		String strAngularDump = String.valueOf( pLevelBodyElm.angularDamping );

		mWindowProp.row().expand(true, true);
		Label angularDumpLabel = new Label( "Ang. Dump", mSkin );
		mWindowProp.add( angularDumpLabel ).fillX();

		TextField angularDumpField = new TextField( strAngularDump, mSkin );
		angularDumpField.setTextFieldFilter( floatFilter );
		angularDumpField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float angularDump = 0;
				String strAngularDump = textField.getText();
				if( !strAngularDump.isEmpty() )
					angularDump = Float.parseFloat( strAngularDump );

				pLevelBodyElm.angularDamping = angularDump;
			}
		} );
		mWindowProp.add( angularDumpField ).width( 100 ).fillX();

		// Collider
		mWindowProp.row().expand(true, true);
		Label colliderLabel = new Label( "Collider", mSkin );
		mWindowProp.add( colliderLabel ).fillX();

		CheckBox colliderCheck = new CheckBox( "", mSkin );
		colliderCheck.addListener( new ClickListener()
		{
			@Override public void clicked( InputEvent event, float x, float y )
			{
				CheckBox check = (CheckBox) event.getListenerActor();
				// This writes through mSelectedElm's model, which is the same object as
				// pLevelBodyElm while this window belongs to it.
				mSelectedElm.mLevelElement.collider = check.isChecked();
			}
		} );
		colliderCheck.setChecked( pLevelBodyElm.collider );
		mWindowProp.add( colliderCheck ).width( 100 ).fillX();

		// Fixed Rotation
		mWindowProp.row().expand(true, true);
		Label fixRotLabel = new Label( "Fix. Rot.", mSkin );
		mWindowProp.add( fixRotLabel ).fillX();

		CheckBox fixRotCheck = new CheckBox( "", mSkin );
		fixRotCheck.addListener( new ClickListener()
		{
			@Override public void clicked( InputEvent event, float x, float y )
			{
				CheckBox check = (CheckBox) event.getListenerActor();
				pLevelBodyElm.fixedRotation = check.isChecked();
			}
		} );
		fixRotCheck.setChecked( pLevelBodyElm.fixedRotation );
		mWindowProp.add( fixRotCheck ).width( 20 ).fillX();

		// Friction at Movement
		mWindowProp.row().expand(true, true);
		Label frictionMoveLabel = new Label( "Fric. Move", mSkin );
		mWindowProp.add( frictionMoveLabel ).fillX();

		CheckBox frictionMoveCheck = new CheckBox( "", mSkin );
		frictionMoveCheck.addListener( new ClickListener()
		{
			@Override public void clicked( InputEvent event, float x, float y )
			{
				CheckBox check = (CheckBox) event.getListenerActor();
				pLevelBodyElm.frictionAtMovement = check.isChecked();
			}
		} );
		frictionMoveCheck.setChecked( pLevelBodyElm.frictionAtMovement );
		mWindowProp.add( frictionMoveCheck ).width( 100 ).fillX();

		// Flip
		mWindowProp.row().expand(true, true);
		Label flipXLabel = new Label( "Flip", mSkin );
		mWindowProp.add( flipXLabel ).fillX();

		Table flipTable = new Table();
		CheckBox flipXCheck = new CheckBox( " x", mSkin );
		flipXCheck.addListener( new ClickListener()
		{
			@Override public void clicked( InputEvent event, float x, float y )
			{
				CheckBox check = (CheckBox)event.getListenerActor();
				pLevelBodyElm.flipX = check.isChecked();
				// The model flag follows the box, and each click calls flipMainActor for the x
				// axis alone. loadLevel passes the stored flags directly instead.
				mSelectedElm.flipMainActor( true, false );
			}
		} );
		flipXCheck.setChecked( pLevelBodyElm.flipX );
		flipTable.add( flipXCheck ).width( 50 ).fillX();

		CheckBox flipYCheck = new CheckBox( " y", mSkin );
		flipYCheck.addListener( new ClickListener()
		{
			@Override public void clicked( InputEvent event, float x, float y )
			{
				CheckBox check = (CheckBox)event.getListenerActor();
				pLevelBodyElm.flipY = check.isChecked();
				mSelectedElm.flipMainActor( false, true );
			}
		} );
		flipYCheck.setChecked( pLevelBodyElm.flipY );
		flipTable.add( flipYCheck ).width( 50 ).fillX();
		mWindowProp.add( flipTable ).width( 100 ).fillX();

		// Desired Width
		float desiredWidth = pLevelBodyElm.desiredWidth == 0? mSelectedElm.getMainActor().getWidth() * Tools.GAMEWORLD_SCALE : pLevelBodyElm.desiredWidth;
		String strDesiredWidth = String.valueOf( desiredWidth );

		mWindowProp.row().expand(true, true);
		Label desiredWidthLabel = new Label( "Desired W", mSkin );
		mWindowProp.add( desiredWidthLabel ).fillX();

		TextField desiredWidthField = new TextField( strDesiredWidth, mSkin );
		desiredWidthField.setTextFieldFilter( floatFilter );
		desiredWidthField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float desiredWidth = 0;
				String strDesiredWidth = textField.getText();
				if( !strDesiredWidth.isEmpty() )
					desiredWidth = Float.parseFloat( strDesiredWidth );

				pLevelBodyElm.desiredWidth = desiredWidth;

				Actor mainActor = mSelectedElm.getMainActor();
				// Same scale rule as the Desired W field in showScaledProperties.
				mainActor.setScaleX( desiredWidth / mainActor.getWidth() * Tools.REALWORLD_SCALE );

			}
		} );
		mWindowProp.add( desiredWidthField ).width( 100 ).fillX();

		// Desired Height
		float desiredHeight = pLevelBodyElm.desiredHeight == 0? mSelectedElm.getMainActor().getHeight() * Tools.GAMEWORLD_SCALE : pLevelBodyElm.desiredHeight;
		String strDesiredHeight = String.valueOf( desiredHeight );

		mWindowProp.row().expand(true, true);
		Label desiredHeightLabel = new Label( "Desired H", mSkin );
		mWindowProp.add( desiredHeightLabel ).fillX();

		TextField desiredHeightField = new TextField( strDesiredHeight, mSkin );
		desiredHeightField.setTextFieldFilter( floatFilter );
		desiredHeightField.setTextFieldListener( new TextField.TextFieldListener()
		{
			@Override public void keyTyped( TextField textField, char key )
			{
				float desiredHeight = 0;
				String strDesiredHeight = textField.getText();
				if( !strDesiredHeight.isEmpty() )
					desiredHeight = Float.parseFloat( strDesiredHeight );

				pLevelBodyElm.desiredHeight = desiredHeight;

				Actor mainActor = mSelectedElm.getMainActor();
				mainActor.setScaleY( desiredHeight / mainActor.getHeight() * Tools.REALWORLD_SCALE );
			}
		} );
		mWindowProp.add( desiredHeightField ).width( 100 ).fillX();
	}

	private void showTriggerProperties( final LevelTriggerElement pLevelTriggerElm )
	{
		// Listeners
		ClickListener dragListener = new ClickListener()
		{
			private LGElement prevComp;

			@Override public boolean touchDown( InputEvent event, float x, float y, int pointer, int button )
			{
				Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
				mCamera.unproject(pos);
				mDragStartPoint = new Vector2( pos.x, pos.y );

				return super.touchDown( event, x, y, pointer, button );
			}

			@Override public void touchDragged( InputEvent event, float x, float y, int pointer )
			{
				Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
				mCamera.unproject(pos);
				mDragEndPoint = new Vector2( pos.x, pos.y );

				// Hovered elements are painted red, and the previous one goes back to white once
				// the pointer is over empty space.
				LGElement lComp = getTouchedComponent( mDragEndPoint );
				if( lComp != null )
					lComp.getMainActor().setColor(Color.RED);
				else if( prevComp != null )
					prevComp.getMainActor().setColor( Color.WHITE );

				if( prevComp != lComp )
					prevComp = lComp;

				super.touchDragged( event, x, y, pointer );
			}

			@Override public void touchUp( InputEvent event, float x, float y, int pointer, int button )
			{
				Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
				mCamera.unproject(pos);
				mDragEndPoint = new Vector2( pos.x, pos.y );

				LGElement lComp = getTouchedComponent( mDragEndPoint );
				if( lComp != null )
				{
					TextButton tButton = (TextButton)event.getListenerActor();

					tButton.setText( "RED" );
					pLevelTriggerElm.mElementsIds.add( lComp.mLevelElement.id );

					// The button sits directly in the properties window. Each added target grows
					// the window by 35 pixels, and the rows are built again so that the new
					// target's X carries its id for the clear listener.
					Window win = (Window)tButton.getParent();
					win.setHeight( win.getHeight() + 35 );
					showTriggerProperties( pLevelTriggerElm );
				}

				mDragStartPoint = null;
				mDragEndPoint = null;

				super.touchUp( event, x, y, pointer, button );
			}
		};

		ClickListener clearListener = new ClickListener()
		{
			@Override public void touchUp( InputEvent event, float x, float y, int pointer, int button )
			{
				TextButton btn = (TextButton)event.getListenerActor();

				// The X button's name holds the target id, set when the rows were built.
				Long lId = Long.valueOf( btn.getName() );
				pLevelTriggerElm.mElementsIds.remove( lId );

				// Null once the target has been deleted.
				LGElement lgElm = getLGElementById( lId );
				if( lgElm != null )
					lgElm.getMainActor().setColor( Color.WHITE );
				// Rows built again without the cleared target.
				showTriggerProperties( pLevelTriggerElm );

				super.touchUp( event, x, y, pointer, button );
			}
		};

		// Components
		SelectBox iniStateSelectBox;

		if( mWindowProp == null )
		{
			mWindowProp = new Window("Properties", mSkin);
			// Created at 100 pixels tall when the trigger view is the first to need the window.
			mWindowProp.setSize(200, 100);
			mWindowProp.setPosition( Gdx.graphics.getWidth() - mWindowProp.getWidth() - 160, Gdx.graphics.getHeight() - 265 );

			mStageHUD.addActor( mWindowProp );
		}
		else
			mWindowProp.clear();

		// Initial State
		mWindowProp.row().expand( true, true );
		Label iniStateLabel = new Label( "Init State", mSkin );
		mWindowProp.add( iniStateLabel ).fillX();

		iniStateSelectBox = new SelectBox( new String[]{ "Off", "On" }, mSkin );
		iniStateSelectBox.addListener( new ChangeListener()
		{
			@Override public void changed( ChangeEvent event, Actor actor )
			{
				int selIndex = ( (SelectBox)actor ).getSelectionIndex();
				// Index 1 is On; any other selection stores off.
				pLevelTriggerElm.initStateOn = selIndex == 1;
			}
		} );
		int selIndex = pLevelTriggerElm.initStateOn? 1 : 0;
		iniStateSelectBox.setSelection( selIndex );
		mWindowProp.add( iniStateSelectBox ).fillX();

		// Filled
		for( Long elmId: pLevelTriggerElm.mElementsIds )
		{
			LGElement lgElm = getLGElementById( elmId );
			if( lgElm != null )
				lgElm.getMainActor().setColor( Color.RED );

			mWindowProp.row().expand(true, true);
			TextButton targetButton = new TextButton("RED",mSkin);
			targetButton.addListener( dragListener );
			mWindowProp.add( targetButton.padLeft( 10 ).padRight( 10 ) ).fillX();

			TextButton clearButton = new TextButton("X",mSkin);
			clearButton.setName( String.valueOf( elmId ) );
			clearButton.addListener( clearListener );
			mWindowProp.add( clearButton.padLeft( 10 ).padRight( 10 ) ).fillX();
		}

		// Empty Row
		mWindowProp.row().expand(true, true);
		// The trailing row with the "..." button is where new targets are dragged from.
		TextButton targetButton = new TextButton("...",mSkin);
		targetButton.addListener( dragListener );
		mWindowProp.add( targetButton.padLeft( 10 ).padRight( 10 ) ).fillX();

		// No target yet, so nothing for this X to clear.
		TextButton clearButton = new TextButton("X",mSkin);
		mWindowProp.add( clearButton.padLeft( 10 ).padRight( 10 ) ).fillX();
	}

	/**
	 * Lists the files of the external levels folder in a centred 300 by 300 window. Accept and
	 * Cancel both close the window; Accept also loads the selected file.
	 */
	private void showLevelsModal()
	{
		FileHandle dir = Gdx.files.external( "levels" );
		// The list shows each file handle's string form, its path, and Accept later opens that
		// path as an external file.
		final List list = new List( dir.list(), mSkin );
		list.setColor( Color.RED );
		ScrollPane listScroll = new ScrollPane( list, mSkin );
		listScroll.setScrollingDisabled( true, false );

		TextButton acceptButton = new TextButton("Accept",mSkin);
		TextButton cancelButton = new TextButton("Cancel",mSkin);

		final Window windowLevels = new Window( "Level", mSkin );
		windowLevels.setSize( 300, 300 );
		windowLevels.add( listScroll ).expand().fill().colspan( 2 );

		windowLevels.row();
		windowLevels.add( acceptButton ).fillX();
		windowLevels.add( cancelButton ).fillX();

		mStageHUD.addActor( windowLevels );
		// Placed after the window is sized, so the centring uses its final width and height.
		windowLevels.setPosition(   (Gdx.graphics.getWidth() - windowLevels.getWidth()) / 2,
									(Gdx.graphics.getHeight() - windowLevels.getHeight() ) / 2 );

		ClickListener acceptListener = new ClickListener()
		{
			@Override public void clicked( InputEvent event, float x, float y )
			{
				windowLevels.remove();
				String strFile = list.getSelection();
				// Nothing is selected when the folder holds no level.
				if( strFile == null )
					return;
				FileHandle file = Gdx.files.external( strFile );

				Json json = new Json();
				Level level = json.fromJson(Level.class, file.readString());

				loadLevel( level );
			}
		};
		acceptButton.addListener( acceptListener );

		ClickListener cancelListener = new ClickListener()
		{
			@Override public void clicked( InputEvent event, float x, float y )
			{
				windowLevels.remove();
			}
		};
		cancelButton.addListener( cancelListener );
	}

	/**
	 * Replaces the editor state with the given level. Width and background go into their fields,
	 * the stage and selection are emptied, and each stored element is rebuilt as an LGElement that
	 * keeps the loaded model object.
	 */
	private void loadLevel( Level pLevel )
	{
		// LevelWidth
		levelWidth = pLevel.getWidth();
		// The level fields are found by the names set in the constructor.
		TextField lWidthField = ((TextField)mStageHUD.getRoot().findActor( "levelWidthField" ));
		lWidthField.setText( String.valueOf( levelWidth ) );

		// LevelBckg
		levelBckg = pLevel.getBckgName();
		TextField lBckgField = ((TextField)mStageHUD.getRoot().findActor( "levelBckgField" ));
		lBckgField.setText( levelBckg );

		// Clear current Actors
		mStageLevel.clear();
		// Drops the old selection and its window, since its element has left the stage.
		dropSelection();

		// Add Components
		float desiredWidth;
		float desiredHeight;
		for( LevelElement levelElm: pLevel.getComponents() )
		{
			// mLastElmId ends at the largest of its old value and the loaded ids, so later palette
			// and clone ids are above all loaded ones. Example: loaded ids 3, 9 and 5 after a
			// clear leave it at 9, and the next new element gets 10.
			mLastElmId = levelElm.id > mLastElmId? levelElm.id : mLastElmId;

			LGElement lComponent = new LGElement( levelElm.id, levelElm.getElementType() );
			lComponent.create( mSelectCallback );
			lComponent.setRotation( levelElm.angle );
			lComponent.setZIndex( levelElm.zIndex );
			lComponent.setX( levelElm.x );
			lComponent.setY( levelElm.y );
			// The model made by the constructor is replaced by the loaded one, so edits in the
			// properties window change the loaded object.
			lComponent.mLevelElement = levelElm;
			lComponent.flipMainActor( levelElm.flipX, levelElm.flipY );
			// Scales are rebuilt from the stored desired size by the same rule as the Desired W
			// and H fields, with 0 meaning the actor's own size.
			desiredWidth = levelElm.desiredWidth == 0? lComponent.getMainActor().getWidth() * Tools.GAMEWORLD_SCALE : levelElm.desiredWidth;

			lComponent.getMainActor().setScaleX( desiredWidth / lComponent.getMainActor().getWidth() * Tools.REALWORLD_SCALE );
			desiredHeight = levelElm.desiredHeight == 0? lComponent.getMainActor().getHeight() * Tools.GAMEWORLD_SCALE : levelElm.desiredHeight;
			lComponent.getMainActor().setScaleY( desiredHeight / lComponent.getMainActor().getHeight() * Tools.REALWORLD_SCALE );

			mStageLevel.addActor( lComponent );
		}
	}

	/**
	 * Builds a new Level from the background name and width fields, and adds each stage element's
	 * updated model in stage order.
	 */
	private Level generateLevel()
	{
		ArrayList<LGElement> joints = new ArrayList<LGElement>();

		Level level = new Level( levelBckg, levelWidth );
		for( Actor actor : mStageLevel.getActors() )
		{
			LGElement lComp = (LGElement)actor;
			level.addComponent( lComp.getUpdatedLevelElement() );
		}

		for( LGElement lComp: joints )
			level.addComponent( lComp.getUpdatedLevelElement() );

		return level;
	}

	/**
	 * Unmarks the selected element and sets its joint's bodies or its trigger's targets back to
	 * white. mSelectedElm itself is kept, so callers either replace it or call dropSelection.
	 */
	private void unselectElement()
	{
		mSelectedElm.markAsUnselected();

		// Check Joint to remove RED and BLUE colors
		if( mSelectedElm.mLevelElement instanceof LevelJointElement )
		{
			LevelJointElement levelJointElm = (LevelJointElement) mSelectedElm.mLevelElement;
			LGElement elmA = getLGElementById( levelJointElm.compAId );
			LGElement elmB = getLGElementById( levelJointElm.compBId );
			if( elmA != null )
				elmA.getMainActor().setColor( Color.WHITE );
			if( elmB != null )
				elmB.getMainActor().setColor( Color.WHITE );
		}
		else if( mSelectedElm.mLevelElement instanceof LevelTriggerElement )
		{
			LevelTriggerElement levelTriggerElm = (LevelTriggerElement) mSelectedElm.mLevelElement;
			for( Long eId: levelTriggerElm.mElementsIds )
			{
				LGElement elm = getLGElementById( eId );
				if( elm != null )
					elm.getMainActor().setColor( Color.WHITE );
			}
		}
	}

	/**
	 * Forgets the selection and removes its properties window, so the next selection builds a new
	 * one.
	 */
	private void dropSelection()
	{
		mSelectedElm = null;
		if( mWindowProp != null )
		{
			mWindowProp.remove();
			mWindowProp = null;
		}
	}

	/**
	 * Releases the two stages, the skin, the batch and the shape renderer this screen owns.
	 */
	@Override public void dispose()
	{
		mStageLevel.dispose();
		mStageHUD.dispose();
		mSkin.dispose();
		mBatch.dispose();
		mShapeRenderer.dispose();
	}

	@Override public void resize( int width, int height )
	{

	}

	@Override public void pause()
	{

	}

	@Override public void resume()
	{

	}

	/**
	 * Draws the grid, then the level stage, then the HUD on top of it, then the drag line.
	 */
	@Override public void render( float delta )
	{
		// The pink clear colour shows wherever no grid tile is drawn.
		Gdx.gl.glClearColor(Color.PINK.r, Color.PINK.g, Color.PINK.b, Color.PINK.a);
		Gdx.gl.glClear( GL20.GL_COLOR_BUFFER_BIT);

		// Draw Grid
		mBatch.setProjectionMatrix( mCamera.combined );

		mBatch.begin();

		int tWidth = mBckg.getRegionWidth();
		int tHeight = mBckg.getRegionHeight();
		// Tiles cover the level width and the baseline height, rounded up to whole tiles. Example:
		// a width of 1000 with 256 pixel tiles gives ceil(3.9), so 4 columns.
		double maxI = Math.ceil( levelWidth / tWidth );
		double maxK = Math.ceil( Tools.BASELINE_HEIGHT / tHeight );
		for( int i = 0; i < maxI; i++ )
		{
			for( int k = 0; k < maxK; k++ )
				mBatch.draw( mBckg, i * tWidth, k * tHeight );
		}

		mBatch.end();

		// Draw Stages
		mStageLevel.act( delta );
		mStageLevel.draw();

		mStageHUD.act( delta );
		mStageHUD.draw();

		// Draw Line
		if( mDragStartPoint != null && mDragEndPoint != null )
		{
			// The line is in world coordinates, so it uses the level camera's matrix.
			mShapeRenderer.setProjectionMatrix( mCamera.combined );
			mShapeRenderer.begin( ShapeRenderer.ShapeType.Line );
			mShapeRenderer.setColor( 1.0f, 0.0f, 0.0f, 0.0f );
			mShapeRenderer.line( mDragStartPoint.x, mDragStartPoint.y, mDragEndPoint.x, mDragEndPoint.y );
			mShapeRenderer.end();
		}

		// Draw debug info
		Table.drawDebug( mStageHUD );
	}

	@Override public void show()
	{
		// The order sets priority: HUD widgets first, then level elements, then this screen's key
		// and empty-space touch handling, then panning. A processor that returns false passes the
		// event on.
		Gdx.input.setInputProcessor( new InputMultiplexer( mStageHUD, mStageLevel, this, mGestureDetector) );
	}

	@Override public void hide()
	{

	}

	/**
	 * With an element selected, the arrows move it by 1 unit, or by 10 with shift held; an element
	 * with a group key moves its whole group, itself included. Other keys give offsets of 0 and
	 * leave positions unchanged. Returns false, so later processors still see the key.
	 */
	@Override public boolean keyDown( int keycode )
	{
		if( keycode == Input.Keys.SHIFT_LEFT || keycode == Input.Keys.SHIFT_RIGHT )
			isShiftPressed = true;

		if( mSelectedElm != null  )
		{
			float xOffset = 0.0f;
			float yOffset = 0.0f;
			if( keycode == Input.Keys.LEFT )
				xOffset = -1.0f;
			else if( keycode == Input.Keys.RIGHT )
				xOffset = 1.0f;
			else if( keycode == Input.Keys.UP )
				yOffset = 1.0f;
			else if( keycode == Input.Keys.DOWN )
				yOffset = -1.0f;

			if( isShiftPressed )
			{
				xOffset *= 10.0f;
				yOffset *= 10.0f;
			}

			// Example: with shift held, Left moves every element in the group by -10 on x.
			Array<LGElement> elementsByGroup = getLGElementsByGroup( mSelectedElm.mLevelElement.groupKey );

			if( elementsByGroup.size > 0 )
			{
				for( LGElement lgElement: elementsByGroup )
					lgElement.setPosition( lgElement.getX() + xOffset, lgElement.getY() + yOffset );
			}
			else
				mSelectedElm.setPosition( mSelectedElm.getX() + xOffset, mSelectedElm.getY() + yOffset );
		}
		return false;
	}

	@Override public boolean keyUp( int keycode )
	{
		// Either shift key ends the 10-unit step.
		if( keycode == Input.Keys.SHIFT_LEFT || keycode == Input.Keys.SHIFT_RIGHT )
			isShiftPressed = false;

		return false;
	}

	@Override public boolean keyTyped( char character )
	{
		return false;
	}

	/**
	 * Runs only for touches that neither stage claimed, that is, on empty space. It clears the
	 * selection and its highlights and removes the properties window, so the next selection builds
	 * a new one. Returns false so the gesture detector still receives the touch for panning.
	 */
	@Override public boolean touchDown( int screenX, int screenY, int pointer, int button )
	{
		if( mSelectedElm != null )
		{
			unselectElement();
			dropSelection();
		}
		return false;
	}

	@Override public boolean touchUp( int screenX, int screenY, int pointer, int button )
	{
		return false;
	}

	@Override public boolean touchDragged( int screenX, int screenY, int pointer )
	{
		return false;
	}

	@Override public boolean mouseMoved( int screenX, int screenY )
	{
		return false;
	}

	@Override public boolean scrolled( int amount )
	{
		return false;
	}
}
