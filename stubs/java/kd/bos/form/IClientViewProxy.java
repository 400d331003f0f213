package kd.bos.form;

/**
 * Stand-in of the platform: sends actions to the user's browser.
 */
public interface IClientViewProxy {

    void addAction(String action, Object param);
}
