package ua.com.lorletia.billiard9;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start of the game on the LWJGL3 backend.
 */
public class DesktopLauncher
{
    public static void main(String[] args)
    {
        new Lwjgl3Application(PoolGame.getInstance(), configuration());
    }

    /**
     * One window of the base 800x480 size. The layout is worked out once in create(), so the
     * window is not resizable. Desk counts its stop delay in frame time once per 1/60 s physics
     * step, so frames are held to 60 a second.
     */
    public static Lwjgl3ApplicationConfiguration configuration()
    {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("9-ball");
        config.setWindowedMode((int) PoolGame.BASE_W, (int) PoolGame.BASE_H);
        config.setResizable(false);
        config.setForegroundFPS(60);
        return config;
    }
}
