/*
 * Callback that receives an action id, a message code and an optional argument.
 */
package unnamed;

public interface ActionHandler {
    
    public void onAction(int id,
                         int message,
                         Object arg);
}
