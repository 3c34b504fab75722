/*
 * Handles byte actions by passing the entity to a registered OnReadByteListener. When none is set,
 * it tries a reflective call and, failing that, opens StyleActivity with the entity URL. execute
 * returns RESULT_OK whenever it returns.
 */
package com.lorvotor.trial.ndaction;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.lorvotor.trial.style.StyleActivity;
import com.solmevo.trial.util.Logger;

import java.lang.reflect.Method;

public class BtyeXAction extends NdAction {

    /** 回调 */
    private OnReadByteListener readListener;

    /**
     * Unlike the other actions, this skips the base executeInWebView and goes straight to execute.
     */
    @Override
    protected int executeInWebView(WebView webView, Entity entity, NdHandler handler) {
        return execute(entity, handler, false);
    }

    @Override
    protected int execute(final Entity entity, NdHandler handler, boolean isNetListen) {
        super.execute(entity, handler, false);

        if (entity != null) {
            if (readListener != null) {
                readListener.onRead(entity);
            } else {
                // Any exception from the reflective lookup or invocation lands in the catch block,
                // which serves as the default route.
                try {
                    Method method = OnReadByteListener.class.getMethod(
                            "onByteReading", new Class[]{int.class, Entity.class});
                    if (method != null)
                        method.invoke(getActivity(), new Object[]{entity});
                } catch (Exception e) {
                    Logger.error("$$  invoke default!!!");
                    Bundle bundle = new Bundle();
                    bundle.putString("code_visit_url", entity.getUrl());
                    Intent intent = new Intent(getActivity(), StyleActivity.class);
                    intent.putExtras(bundle);
                    // FLAG_ACTIVITY_NEW_TASK is set on the fallback intent. The launch needs a
                    // non-null activity from setActivity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                }
            }
        }
        return RESULT_OK;
    }

    public interface OnReadByteListener {
        boolean onRead(Entity entity);
    }

    public void setOnReadByteListener(OnReadByteListener l) {
        this.readListener = l;
    }

    @Override
    public String getActionName() {
        return NdAction.ACTION_BYTE;
    }

}
