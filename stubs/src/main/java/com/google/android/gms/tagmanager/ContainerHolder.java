/*
 * Stand-in for the tag manager service's container holder: it holds the loaded container, which
 * no fetch ever replaces.
 */
package com.google.android.gms.tagmanager;

/**
 * Holds the current container.
 */
public class ContainerHolder {

    /** Told when a new container is available. */
    public interface ContainerAvailableListener {
        /**
         * @param containerHolder the holder of the new container
         * @param containerVersion the new container's version
         */
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    private final Container mContainer;

    /**
     * @param container the loaded container
     */
    public ContainerHolder(Container container) {
        mContainer = container;
    }

    /** @return the current container */
    public Container getContainer() {
        return mContainer;
    }

    /** Sets the listener of new containers; none comes, as nothing is fetched. */
    public void setContainerAvailableListener(ContainerAvailableListener listener) {
    }
}
