package com.braroria.dm.components;

import android.content.Intent;

import com.braroria.dm.DmSetting;
import com.braroria.dm.DmSettingsUtil;
import com.braroria.dm.PolicyManager;
import com.braroria.dm.dcs.DeviceConnectionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manages the additional components of the Device Manager. All components are driven from a
 * single policy management thread. Each policy update carries a "policy watermark" that tells
 * the component manager up to which version the policies must be retrieved from the settings
 * directory. The component manager retrieves the policies and forwards them to the components
 * for processing.
 */
public class ComponentManager {
    private static final String TAG = ComponentManager.class.getSimpleName();

    /**
     * Component entries for the components managed by us
     */
    private final List<ComponentEntry> mComponents;

    /**
     * Map used to look up components via their associated names
     */
    private final HashMap<String, ComponentEntry> mComponentIntents;

    /**
     * The updater thread
     */
    private Thread mThread;

    /**
     * The update queue containing update kicks
     */
    private final BlockingQueue<PolicyUpdateFuture> mUpdateQueue;

    /**
     * Device manager state passed to individual components during initialization time
     */
    private final DeviceManagerComponentState mState;

    /**
     * Utility class for talking to the settings table
     */
    private final DmSettingsUtil mSettingsUtil;

    /**
     * Policy manager updated with the latest policy watermark
     */
    private final PolicyManager mPolicyManager;

    /**
     * Create an empty list of components. The manager will not do anything until start is called
     */
    public ComponentManager(DeviceManagerComponentState state) {
        // Only state.appContext is read here. No thread exists until start().
        mState = state;
        mThread = null;
        mComponents = new ArrayList<ComponentEntry>();
        mComponentIntents = new HashMap<String, ComponentEntry>();
        mUpdateQueue = new LinkedBlockingQueue<PolicyUpdateFuture>();
        mSettingsUtil = new DmSettingsUtil();
        mPolicyManager = new PolicyManager(state.appContext);

        Debug3LM.spew(TAG, "Created component manager");
    }

    /**
     * Add the provided component to the list of components to manage. This method may only be
     * called before the start method is called; otherwise the component added will be ignored.
     */
    public synchronized void addComponent(IDeviceManagerComponent component, String intent) {
        // Registration closes once mThread has been set, even if that thread has since exited,
        // because the policy thread iterates mComponents and mComponentIntents without a lock.
        if (component == null) {
            Debug3LM.spew(TAG, "Discarding null component");
        } else if (mThread == null) {
            Debug3LM.spew(TAG, "Adding component %s -> %s %s", component.getURI(), intent,
                component.getClass().getSimpleName());
            ComponentEntry entry = new ComponentEntry(component);
            mComponents.add(entry);
            // A component added with a null name still gets policies and housekeeping but cannot
            // be addressed by a named intent. A repeated name replaces the earlier mapping, while
            // both entries stay in mComponents.
            if (intent != null) {
                mComponentIntents.put(intent, entry);
            }
        } else {
            Debug3LM.spew(TAG, "Discarding component %s", component.getClass().getSimpleName());
        }
    }

    /**
     * Start the policy management thread and push an update for the initial policy watermark.
     * Note that this method must be called AFTER all components have been added to the component
     * manager, since components added afterwards are discarded.
     */
    public synchronized PolicyUpdateFuture start() {
        // A thread that has exited, for example after stop(), is replaced by a new one over the
        // same component list.
        if (mThread != null && mThread.isAlive()) {
            Debug3LM.spew(TAG, "Policy management thread already running");
            return null;
        }

        Debug3LM.spew(TAG, "Starting policy management thread");
        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    PolicyUpdateFuture future;
                    while (true) {
                        Debug3LM.spew(TAG, "Waiting for policy updates");
                        // The queue is FIFO, so updates are processed in submission order and a
                        // teardown runs only after everything queued before it.
                        future = mUpdateQueue.take();
                        process(mComponents, mState, mPolicyManager, mSettingsUtil, future, mComponentIntents);
                        // Checked after process() so components are torn down on this thread
                        // before it exits.
                        if (future.teardown) {
                            Debug3LM.spew(TAG, "Exiting from policy management thread");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // Fine... we are a daemon thread. It also means we don't have anything more to
                    // do
                    Debug3LM.spew(TAG, "Interrupted in policy management thread.");
                }
            }
        };
        // Daemon so a thread blocked in take() does not keep the process alive.
        mThread.setDaemon(true);
        // The returned future is for watermark 0. It completes once every component has had its
        // first initialization attempt and policy push.
        mThread.start();

        // Initialize the policy update
        return update(0);
    }

    /**
     * Update the component manager with the provided policy watermark and return a PolicyUpdateFuture
     * object that can be used to wait until the policy watermark takes effect. The watermark is
     * added to the queue and the associated waiting future is returned.
     */
    public PolicyUpdateFuture update(long watermark) {
        Debug3LM.spew(TAG, "Queueing policy update at watermark %s", watermark);
        // A future with no intent and no teardown is processed as a watermark update and is marked
        // done after the settings broadcast.
        PolicyUpdateFuture future = new PolicyUpdateFuture(watermark, false, null);
        mUpdateQueue.add(future);
        return future;
    }

    /**
     * Queue the provided intent for delivery to components and return the associated
     * PolicyUpdateFuture. Note that this has nothing to do with the policy watermark and is a
     * generic function used to deliver any kind of intent to an individual component.
     */
    public PolicyUpdateFuture update(Intent intent) {
        Debug3LM.spew(TAG, "Queueing intent %s", intent);
        // Watermark -1 is never passed to the policy manager, because process() checks the intent
        // before the watermark.
        PolicyUpdateFuture future = new PolicyUpdateFuture(-1, false, intent);
        mUpdateQueue.add(future);
        return future;
    }

    /**
     * Stop the policy management thread and wait up to two seconds for it to terminate before
     * returning. Note that no new policies will be processed after the teardown is processed.
     */
    public synchronized void stop() {
        if (mThread != null) {
            Debug3LM.spew(TAG, "Queuing policy management thread teardown");
            // Long.MAX_VALUE is never used as a watermark, because process() checks teardown
            // first. The teardown sits behind any pending updates, so those run before it.
            mUpdateQueue.add(new PolicyUpdateFuture(Long.MAX_VALUE, true, null));

            try {
                Debug3LM.spew(TAG, "Waiting for policy management thread to terminate");
                // Waits at most 2000 ms. The thread may still be running when this returns, for
                // example if a component blocks in teardown().
                mThread.join(2000);
                Debug3LM.spew(TAG, "Tore down policy management thread");
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still observe it.
                Thread.currentThread().interrupt();
                Debug3LM.spew(TAG, "Interrupted while waiting for policy management thread to terminate");
            }
        } else {
            Debug3LM.spew(TAG, "Policy management thread is not running for teardown");
        }
    }

    /**
     * Process the given policy update future: in the case of component teardown, teardown
     * all components that are being tracked; if it carries an intent, deliver the intent;
     * otherwise, retrieve updated settings and push them onto the individual components.
     * 
     * This method runs on the policy management thread, so updates are processed one at a time.
     */
    private static void process(List<ComponentEntry> components, DeviceManagerComponentState state,
        PolicyManager policyManager, DmSettingsUtil settingsUtil, PolicyUpdateFuture future,
        HashMap<String, ComponentEntry> componentIntents) {
        if (future.teardown) {
            Debug3LM.spew(TAG, "Tearing down components");
            // Every registered component is torn down, including ones never initialized or
            // disabled.
            for (ComponentEntry entry : components) {
                Debug3LM.spew(TAG, "Tearing down %s -> %s", entry.component.getURI(), entry.component.getClass()
                    .getName());
                entry.component.teardown();
            }
            Debug3LM.spew(TAG, "Component teardown complete");
        } else if (future.intent != null) {
            // If we receive an intent, we should forward it to the named component(s).
            Debug3LM.spew(TAG, "Processing intent:" + future.intent);
            // A name of "*" means all components and needs no inner intent. Any other name must be
            // a key given to addComponent.
            String name = future.intent.getStringExtra(DeviceConnectionService.COMPONENT_NAME);
            Intent intent = (Intent) future.intent.getParcelableExtra(DeviceConnectionService.COMPONENT_INTENT);

            if (name != null && name.equals("*")) {
                Debug3LM.spew(TAG, "Daily housekeeping call - calling on all components");
                for (ComponentEntry entry : components) {
                    // Housekeeping reaches every component whether or not it is enabled, and runs
                    // even if initialization fails.
                    if (!entry.initialized && initializeComponent(entry, state)) {
                        entry.pendingPostInitialize = true;
                    }
                    entry.component.dailyHousekeepingCall();
                }
                Debug3LM.spew(TAG, "Housekeeping complete... forcing checkin");
                // One checkin, after all components have finished housekeeping.
                DeviceConnectionService.forceCheckin(state.deviceConnectionService);
            } else if (name != null && intent != null) {
                ComponentEntry entry = componentIntents.get(name);
                // An unknown name drops the intent. Nothing is kept for later delivery.
                if (entry == null) {
                    Debug3LM.spew(TAG, "Cannot find component %s in component map", name);
                    return;
                }

                Debug3LM.spew(TAG, "Delivering intent %s to component %s", intent, name);
                if (!entry.initialized && initializeComponent(entry, state)) {
                    entry.pendingPostInitialize = true;
                }
                entry.component.processIntent(intent);
            } else {
                Debug3LM.spew(TAG, "Name %s or intent %s is null - cannot process further, bailing", name, intent);
            }
        } else {
            // If we receive a watermark, we should update our policy manager and forward all
            // policies.
            Debug3LM.spew(TAG, "Updating policy manager with %d", future.watermark);
            // The policy manager moves to the new watermark before any component reads its
            // policies.
            policyManager.update(future.watermark);
            for (ComponentEntry entry : components) {
	        Debug3LM.spew(TAG, "Processing component %s -> %s", entry.component.getURI(), entry.component.getClass()
		    .getSimpleName());

	        // Load the component's policies
	        Map<String, DmSetting> policies =
	            settingsUtil.retrieve(state.appContext, entry.component.getURI(), future.watermark);

	        // Initialize the component as necessary, and run post initialization if the component
	        // was just initialized, here or by an earlier intent or housekeeping call.
	        boolean initialized = entry.initialized;
	        // initialized is a snapshot. A component whose initialization fails gets no policies
	        // and no postInitialize this round, and is retried at the next watermark. The
	        // exception is when initialize() succeeded and only loadDefaultSettings failed,
	        // because entry.initialized is already true then.
	        boolean postInitialize = false;
	        // The entry lock makes the enabled check and initialization atomic with respect to
	        // disable().
	        synchronized (entry) {
	            if (!entry.initialized && entry.enabled && initializeComponent(entry, state)) {
		        initialized = true;
		        postInitialize = true;
	            } else if (entry.pendingPostInitialize && entry.enabled) {
		        entry.pendingPostInitialize = false;
		        postInitialize = true;
	            }
	        }

	        // If the component is initialized, push the policy update to the component
	        // unless the resulting policy map is null.
	        if (initialized && policies != null) {
	            // enabled is re-checked under the lock, so once disable() has returned, no new
	            // setPolicies call begins for this entry.
	            synchronized (entry) {
		        if (entry.enabled) {
                            Debug3LM.spew(TAG, "Updating policies for %s", entry.component.getClass().getSimpleName());
		            entry.component.setPolicies(policies);
		        }
	            }
	        }

	        // Runs after the first setPolicies so the initial policies are in place. It runs even
	        // when the policy map was null.
	        if (postInitialize) {
	            Debug3LM.spew(TAG, "Running post initialize for %s", entry.component.getClass()
                    .getSimpleName());
	            entry.component.postInitialize();
	        }

	        Debug3LM.spew(TAG, "Done processing %s", entry.component.getClass().getSimpleName());
	    }

            Debug3LM.spew(TAG, "Broadcasting settings change intent");

            Intent intent = new Intent();
            intent.setAction("com.braroria.dm.intent.SETTINGS_CHANGED");
            // Receivers get the processed watermark as sync_time.
            intent.putExtra("sync_time", future.watermark);
            state.deviceConnectionService.sendBroadcast(intent);
            // Waiters are released only after every component has been processed and the broadcast
            // sent.
            future.markDone();

            Debug3LM.spew(TAG, "Finished processing settings");
        }
    }

    /**
     * Initialize the given component by calling its initialize() method and then its
     * loadDefaultSettings() method. Note that initialize is called before loadDefaultSettings,
     * so defaults are not yet in place within initialize.
     *
     * @return true if the initialization has completed successfully, false otherwise
     */
    private static boolean initializeComponent(ComponentEntry entry, DeviceManagerComponentState state) {
        try {
            Debug3LM.spew(TAG, "Initializing component %s", entry.component.getClass().getSimpleName());
            // entry.initialized is set as soon as initialize() returns true, before defaults are
            // loaded.
            if (entry.component.initialize(state)) {
                entry.initialized = true;
            } else {
                Debug3LM.error(TAG, "Failed to initialize " + entry.component.getClass().getSimpleName(), null);
                return false;
            }

            Debug3LM.spew(TAG, "Loading default settings for component %s", entry.component.getClass().getSimpleName());
            entry.component.loadDefaultSettings();

            Debug3LM.spew(TAG, "Successfully initialized " + entry.component.getClass().getSimpleName());
            return true;
        } catch (Throwable thr) {
            // Any Throwable, including Errors, is caught so one component cannot end the policy
            // thread.
            Debug3LM.bug(TAG, "Fatal error while initializing %s", thr, entry.component.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Disable all components managed by the component manager, so that they receive no
     * further policy updates. You still have to stop() the component manager
     * in order to kill the update thread.
     */
    public void disable() {
        // Only the watermark path checks enabled. Intent delivery, housekeeping and teardown still
        // reach disabled components.
        synchronized (mComponents) {
            for (ComponentEntry entry : mComponents) {
                synchronized (entry) {
                    entry.enabled = false;
                }
            }
        }
    }

    /**
     * Internal data structure for keeping track of an IDeviceManagerComponent through the
     * component manager, along with whether it is initialized and enabled.
     */
    private static class ComponentEntry {
        public IDeviceManagerComponent component;
        public boolean initialized;
        public boolean enabled;
        public boolean pendingPostInitialize;

        public ComponentEntry(IDeviceManagerComponent component) {
            this.component = component;
            // Entries start enabled and uninitialized. Initialization happens lazily on the policy
            // thread.
            this.initialized = false;
            this.enabled = true;
        }
    }
}
