/*
 * Base for modules that register with AppModuleManager under getModuleName() and hand out a typed
 * implementation through the final getModule(), which forwards to getModuleImpl().
 */
package com.ralbetec.jalnoren.baseservice.template;

import android.content.Context;

import com.ralbetec.jalnoren.baseservice.AppModuleManager;

/**
 * Base of the app modules. A module registers itself with AppModuleManager when created (if
 * autoRegister() allows it); BaseServiceConfig.init then calls its initSDK().
 *
 * @param <T> the interface the module offers to the others
 */
public abstract class BaseAppModule<T> {

    protected final Context context;

    public BaseAppModule(Context context) {
        this.context = context;
        // This runs inside the base constructor, before a subclass's field initialisers and
        // constructor body, so autoRegister() and getModuleName() must not depend on subclass
        // state.
        if (autoRegister()) {
            AppModuleManager.get().register(this);
        }
    }

    /**
     * 模块初始化，由 AppModuleManager 调用
     */
    public void initSDK() {
    }

    /**
     * 是否自动注册到 AppModuleManager
     */
    protected boolean autoRegister() {
        return true;
    }

    public abstract String getModuleName();

    protected abstract T getModuleImpl();

    public abstract String desc();

    /**
     * The module's implementation, as AppModuleManager.getModule hands it out.
     */
    public final T getModule() {
        return getModuleImpl();
    }
}
