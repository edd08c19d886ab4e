/*
 * Keeps a finished flag and a JSON copy of a GameState in a libGDX preferences store. startGame
 * and finishGame flush at once, while saveGame only stages the string until save() flushes.
 */
package ua.com.lorletia.billiard9;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;

import ua.com.lorletia.billiard9.model.GameState;

public class Settings {

    private static final String GAME_FINISHED = "game-finished";
    private static final String SAVED_GAME = "saved-game";
    private Preferences prefs;
    private Json json;

    public Settings() {
        prefs = Gdx.app.getPreferences("pool9-prefs");
        json = new Json();
    }

    public boolean isGameFinished() {
        // Defaults to true, so with nothing stored there is no game to resume.
        return prefs.getBoolean(GAME_FINISHED, true);
    }

    public void startGame() {
        System.out.println("\u0420\u045c\u0420\u00b0\u0421\u2021\u0420\u00b0\u0420\u00bb\u0420\u0455 \u0420\u0451\u0420\u0456\u0421\u0402\u0421\u2039 - \u0421\u0403\u0420\u0455\u0421\u2026\u0421\u0402\u0420\u00b0\u0420\u0405\u0421\u040f\u0420\u00b5\u0420\u0458 \u0420\u0457\u0421\u0402\u0420\u0451\u0420\u00b7\u0420\u0405\u0420\u00b0\u0420\u0454");
        prefs.putBoolean(GAME_FINISHED, false);
        save();
    }

    public void finishGame() {
        prefs.putBoolean(GAME_FINISHED, true);
        save();
    }

    public void saveGame(GameState gameState) {
        System.out.println("\u0420\u040e\u0420\u0455\u0421\u2026\u0421\u0402\u0420\u00b0\u0420\u0405\u0421\u040f\u0420\u00b5\u0420\u0458 \u0420\u0451\u0420\u0456\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u00b5 \u0421\u0403\u0420\u0455\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u040f\u0420\u0405\u0420\u0451\u0420\u00b5");
        // Not persisted until save() flushes.
        prefs.putString(SAVED_GAME, json.toJson(gameState));
    }

    public GameState loadGame() {
        // With nothing stored, "{}" gives a GameState built by its constructor, so every ball
        // position is -1 and no ball is restored.
        return json.fromJson(GameState.class, prefs.getString(SAVED_GAME, "{}"));
    }

    public void save() {
        prefs.flush();
    }
}
