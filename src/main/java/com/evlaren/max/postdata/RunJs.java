/*
 * Runs user JavaScript with Rhino and exposes a set of static helpers to it. Run prepends a
 * prelude that loads PostSubmitter and RunJs by reflection and wraps each helper in a short JS
 * function. runScript then evaluates the whole text and calls the script's Main function,
 * returning the result as a string, or "err:" plus the exception message. needstop is shared with
 * the UI thread so that a running script can be halted through the instruction observer.
 */
package com.evlaren.max.postdata;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.FloatingActionButton;
import android.widget.Toast;

import java.net.URI;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RunJs {
    /**
     * Must be assigned before checkNetworkState or waitNetwork runs, since it is dereferenced
     * without a null check.
     */
    public static ConnectivityManager manager;
    /**
     * Return codes of checkNetworkState. Mobile data wins over Wi-Fi when both report connected.
     */
    public static final int DISCONNECTED = 0;
    public static final int CONNECTED_GPRS = 1;
    public static final int CONNECTED_WIFI = 2;
    /**
     * Used by show to post toasts. RunJsActivity sets it on the script thread before each run.
     */
    public static Activity activity;
    public static FloatingActionButton fab;

    /**
     * Set to true by RunJsActivity when its button is tapped while a script thread is still alive.
     * The running script is ended at its next instruction check; each run starts with it cleared.
     */
    public static volatile boolean needstop = false;

    /**
     * Rhino calls observeInstructionCount every few instructions of a script entered through it.
     */
    private static final ContextFactory stopWatcher = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            // Throwing here unwinds the script. runScript catches the exception and returns "err:"
            // plus this message.
            if (needstop) {
                throw new IllegalStateException("脚本已停止");
            }
        }
    };
    /**
     * Limit, in one-second polls, for waitProcess. With 20, it checks up to 22 times and sleeps 21
     * times before returning false, because elapsed must exceed the limit.
     */
    public static int waitProcess_time = 20;

    /**
     * The prelude declares lowercase JS wrappers (gethost, setgprs, wait, show and others) around
     * RunJs methods found by reflection, plus Post, a fresh PostSubmitter, and PType. The user's
     * text must therefore define a function Main, which runScript calls with no arguments.
     */
    public static String Run(String scripts) {
        String s = "var PostSubmitterScriptAPI = java.lang.Class.forName(\"" + PostSubmitter.class.getName() + "\", true, PostSubmitter);" +
                "var Post = PostSubmitterScriptAPI.newInstance();" +
                "var PType=com.evlaren.max.postdata.PostSubmitter$PostTypeEnum;" +
                "var ScriptAPI = java.lang.Class.forName(\"" + RunJs.class.getName() + "\", true, RunJs);" +
                "var methodgetHost = ScriptAPI.getMethod(\"getHost\", [java.lang.String]);" +
                "function gethost(url) {return methodgetHost.invoke(null, url);}" +
                "var methodsetGprsEnabled = ScriptAPI.getMethod(\"setGprsEnabled\", [java.lang.Boolean]);" +
                "function setgprs(enable) {return methodsetGprsEnabled.invoke(null, enable);}" +
                "var methodsetWifiEnabled = ScriptAPI.getMethod(\"setWifiEnabled\", [java.lang.Boolean]);" +
                "function setwifi(enable) {return methodsetWifiEnabled.invoke(null, enable);}" +
                "var methodkillbyname = ScriptAPI.getMethod(\"killbyname\", [java.lang.String]);" +
                "function killbyname(name) {return methodkillbyname.invoke(null, name);}" +
                "var methodprocessIsExist = ScriptAPI.getMethod(\"processIsExist\", [java.lang.String]);" +
                "function processisexist(name) {return methodprocessIsExist.invoke(null,name);}" +
                "var methodcopyFile = ScriptAPI.getMethod(\"copyFileTo\", [java.lang.String, java.lang.String]);" +
                "function copyfileto(origin,destination) {return methodcopyFile.invoke(null,origin,destination);}" +
                "var methodwaitNetwork = ScriptAPI.getMethod(\"waitNetwork\", [java.lang.Double]);" +
                "function waitnetwork(time) {return methodwaitNetwork.invoke(null,time);}" +
                "var methodwaitProcess = ScriptAPI.getMethod(\"waitProcess\", [java.lang.String]);" +
                "function waitprocess(name) {return methodwaitProcess.invoke(null,name);}" +
                "var methodwait = ScriptAPI.getMethod(\"wait\", [java.lang.Double]);" +
                "function wait(time) {return methodwait.invoke(null,time);}" +
                "var methodshow = ScriptAPI.getMethod(\"show\", [java.lang.String]);" +
                "function show(str) {return methodshow.invoke(null,str);}" +
                scripts;
        return runScript(s, "Main", new String[]{});
    }

    /**
     * Reports a connection only when the active network is available. Mobile state is checked
     * before Wi-Fi, so with both connected it returns CONNECTED_GPRS. An available network on any
     * other transport yields DISCONNECTED.
     */
    public static int checkNetworkState() {
        int stateCode = DISCONNECTED;
        NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
        boolean netWorkState;
        if (activeNetInfo != null) {
            netWorkState = activeNetInfo.isAvailable();
        } else {
            netWorkState = false;
        }
        if (netWorkState) {
            // A device without a mobile radio, such as a Wi-Fi-only tablet, has no mobile info.
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State gprs = mobile == null ? null : mobile.getState();
            NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (gprs == NetworkInfo.State.CONNECTED) {
                stateCode = CONNECTED_GPRS;
            } else {
                if (wifi == NetworkInfo.State.CONNECTED)
                    stateCode = CONNECTED_WIFI;
            }
        }
        return stateCode;
    }

    public static String copyFileTo(String origin, String destination) {
        // An empty origin is refused with an err: message. A null origin throws here, and when
        // called from a script, runScript reports that as an err: string.
        if (!origin.equals("")) {
            return ShellUtils.copyFile(origin, destination);
        } else
            return "err:源文件未找到.";
    }

    /**
     * Returns "" when parsing throws. URI.getHost can also return null, for example for an opaque
     * URI such as "mailto:x".
     */
    public static String getHost(String url) {
        String host = "";
        try {
            host = new URI(url).getHost();
        } catch (Exception e) {
        }
        return host;
    }

    public static void killbyname(String processName) {
        ShellUtils.killByName(processName);
    }

    public static boolean processIsExist(String processName) {
        return ShellUtils.isProcessRunning(processName);
    }

    /**
     * Enters a Context from stopWatcher so that instruction observation is active. Optimization
     * level -1 forces interpreted mode, which Rhino needs before it calls observeInstructionCount,
     * and the threshold of 1000 sets how often needstop is checked.
     */
    private static String runScript(String source, String func, Object[] args) {
        // Cleared first, so that a stop request left over from an earlier run does not end this
        // one at once.
        needstop = false;
        Context rhino = stopWatcher.enterContext();
        rhino.setOptimizationLevel(-1);
        rhino.setInstructionObserverThreshold(1000);
        try {
            Scriptable scope = rhino.initStandardObjects();
            // The class loaders are bound under these names because the prelude passes them to
            // Class.forName to resolve app classes.
            ScriptableObject.putProperty(scope, "RunJs", Context.javaToJS(RunJs.class.getClassLoader(), scope));
            ScriptableObject.putProperty(scope, "PostSubmitter", Context.javaToJS(PostSubmitter.class.getClassLoader(), scope));
            rhino.evaluateString(scope, source, "Runjsa", 1, null);
            // If Main is missing or is not a function, this cast throws ClassCastException, which
            // the catch turns into an err: string.
            Function fct = (Function) scope.get(func, scope);
            Object result = fct.call(rhino, scope, scope, args);
            // Strings pass through, and wrapped Java objects and JS objects are converted with
            // getDefaultValue(String.class). Anything else uses toString, so a JS null result
            // throws and comes back as an err: string.
            if (result instanceof String) {
                return (String) result;
            } else {
                if (result instanceof NativeJavaObject) {
                    return (String) ((NativeJavaObject) result).getDefaultValue(String.class);
                } else {
                    if (result instanceof NativeObject) {
                        return (String) ((NativeObject) result).getDefaultValue(String.class);
                    } else {
                        return result.toString();
                    }
                }
            }
        } catch (Exception e) {
            return "err:" + e.getMessage();
        } finally {
            // Runs on every path, including errors, so each enterContext on this thread is paired
            // with an exit.
            Context.exit();
        }
    }

    public static void setGprsEnabled(Boolean enable) {
        ShellUtils.setMobileData(enable);
    }

    public static void setWifiEnabled(Boolean enable) {
        ShellUtils.setWifi(enable);
    }

    /**
     * Posts to the UI thread because scripts run on a background thread. Exceptions, such as one
     * from an unset activity, are swallowed.
     */
    public static void show(final String message) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Seconds are converted to milliseconds and truncated to int, so 1.5 gives 1500 ms. An
     * interrupt ends the sleep early and is only logged.
     */
    public static void wait(Double second) {
        try {
            Thread.sleep((int) (second * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls once per second until a connection appears. With timeout 3, it checks at elapsed 0
     * through 4 and returns false on the fifth check if still disconnected. An interrupted sleep
     * does not advance elapsed.
     */
    public static boolean waitNetwork(Double timeout) {
        boolean result = false;
        double elapsed = 0;
        while (checkNetworkState() == DISCONNECTED) {
            if (elapsed > timeout) {
                return result;
            }
            try {
                Thread.sleep(1000);
                elapsed++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        result = true;
        return result;
    }

    /**
     * Same polling as waitNetwork, bounded by waitProcess_time instead of an argument.
     */
    public static boolean waitProcess(String name) {
        boolean result = false;
        long elapsed = 0;
        while (!processIsExist(name)) {
            if (elapsed > waitProcess_time) {
                return result;
            }
            try {
                Thread.sleep(1000);
                elapsed++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        result = true;
        return result;
    }
}
