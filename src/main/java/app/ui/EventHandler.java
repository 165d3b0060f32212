package app.ui;

/**
 * Handle events
 */
public interface EventHandler {

    /**
     * @param eventId 事件的id
     * @param obj 参数
     */
    void handle(int eventId,Object... obj);
}
