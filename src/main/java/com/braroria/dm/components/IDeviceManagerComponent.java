package com.braroria.dm.components;

import android.content.Intent;

import com.braroria.dm.DmSetting;

import java.util.Map;

/**
 * Component associated with a policy engine. Components run in a component manager, which
 * drives them from its policy management thread.
 *
 * Each component has a URI (see note below), which is mapped to a set of policies within the
 * settings directory. When a new set of policies is available, the component manager retrieves
 * them and pushes them to the component via setPolicies().
 *
 * Reconciliation between a component and the corresponding policies the component has received
 * is entirely up to the component.
 *
 * NOTE REGARDING URIS:
 * These "URIs" are not really URIs, because they cannot be resolved-- from our perspective,
 * they are simply unique strings that map to specific policies within the settings directory.
 * As such, it should be thought of in the context of this interface as a syntactically unique tag.
 */
public interface IDeviceManagerComponent {

    /**
     * Initialize the component. At this point, default settings have not been loaded
     * and setPolicies has not been called.
     */
    public boolean initialize(DeviceManagerComponentState state);

    /**
     * Push the latest policies for this component's URI to the component. Components should
     * always compare against the latest policy to determine whether or not to enforce it.
     */
    public void setPolicies(Map<String, DmSetting> settings);

    /**
     * Process the given intent. This function is called when an intent has been addressed to
     * this component by name. The implementation decides how to process it from here.
     */
    public void processIntent(Intent intent);

    /**
     * Tear down method for the component
     */
    public void teardown();

    /**
     * Load the default settings for the component. This method is called after a
     * successful initialize(), and ensures that each setting that is relevant to the
     * component has a meaningful default value in the settings directory.
     */
    public void loadDefaultSettings();

    /**
     * Perform any post-initialization needed prior to service on the component.
     * This method is invoked after the component has been initialized and the
     * initial policies have been pushed to it.
     *
     * Note: because this is called under the component runner thread, it
     * must not block indefinitely!
     */
    public void postInitialize();

    /**
     * Perform any daily housekeeping for the component.
     *
     * Note: because this is called under the component runner thread, it
     * must not block indefinitely!
     */
    public void dailyHousekeepingCall();

    /**
     * Get the URI that identifies this component. The URI is used to retrieve the
     * component's policies from the settings directory.
     */
    public String getURI();
}
