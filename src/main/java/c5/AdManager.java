package c5;

/**
 * An ad on a screen that follows the screen's life: paused, resumed and destroyed with it.
 */
public interface AdManager {

    void pause();

    void resume();

    void destroy();
}
