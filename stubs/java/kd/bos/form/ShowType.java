package kd.bos.form;

/**
 * Stand-in of the platform: how a form opens.
 */
public enum ShowType {
    Modal
}
