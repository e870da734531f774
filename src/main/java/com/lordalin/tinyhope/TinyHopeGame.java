/*
 * Root libGDX Game that starts screen handling and forwards ad requests to the platform host.
 * create resolves asset definitions, initializes the ScreenManager with this game and pushes the
 * splash screen. dispose tears down the screens first, then the shared AssetManager and the static
 * managers. showAds and showInterAd pass straight to the IActivityRequestHandler given at
 * construction.
 */
package com.lordalin.tinyhope;

import com.badlogic.gdx.Game;
import com.lordalin.tinyhope.model.ExpressionsManager;
import com.lordalin.tinyhope.screens.SplashScreen;
import com.lordalin.tinyhope.util.AssetsHandler;
import com.lordalin.tinyhope.util.ControlManager;
import com.lordalin.tinyhope.util.IActivityRequestHandler;
import com.lordalin.tinyhope.util.LanguagesManager;
import com.lordalin.tinyhope.util.ScreenManager;

public class TinyHopeGame extends Game {

    private IActivityRequestHandler mRequestHandler;

    public TinyHopeGame(IActivityRequestHandler pHandler) {
        mRequestHandler = pHandler;
    }

    @Override
    public void create() {
    	AssetsHandler.resolveDef();

        ScreenManager.getInstance().initialize(this);

        ScreenManager.getInstance().pushScreen(new SplashScreen());
    }

    @Override
    public void dispose() {
        super.dispose();

        ScreenManager.getInstance().dispose();

        // General assets disposal.
        AssetsHandler.assetManager.dispose();

        // Model disposal
        ExpressionsManager.dispose();

        // Utils disposal
        LanguagesManager.dispose();
        ControlManager.dispose();
    }

    public void showAds(boolean pShow) {
        mRequestHandler.showAds(pShow);
    }

    public boolean showInterAd() {
        return mRequestHandler.showInterAd();
    }
}
