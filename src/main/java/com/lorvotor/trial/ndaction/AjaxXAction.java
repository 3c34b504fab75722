/*
 * Forwards a parsed ajax action entity to an optional read listener. execute always reports
 * RESULT_OK, and the listener's boolean return value is ignored.
 */
package com.lorvotor.trial.ndaction;

public class AjaxXAction extends NdAction {

    /** 回调 */
    private OnReadAjaxListener listener;

    @Override
    protected int execute(Entity entity, NdHandler handler, boolean isNetListen) {
        super.execute(entity, handler, false);

        // Nothing happens unless there is an entity and a listener was set beforehand through
        // setOnReadAjaxListener.
        if (entity != null && listener != null)
            listener.onRead(entity);

        return RESULT_OK;
    }

    public interface OnReadAjaxListener {
        boolean onRead(Entity entity);
    }

    public void setOnReadAjaxListener(OnReadAjaxListener l) {
        this.listener = l;
    }

    @Override
    public String getActionName() {
        return NdAction.ACTION_AJAX;
    }

}
