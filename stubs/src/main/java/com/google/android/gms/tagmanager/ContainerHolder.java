/*
 * Stand-in for the tag manager service's container holder: it holds the loaded container and
 * tells its listener when another one is set.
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

    private Container mContainer;
    private ContainerAvailableListener mListener;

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

    /** Sets the listener of new containers. */
    public void setContainerAvailableListener(ContainerAvailableListener listener) {
        mListener = listener;
    }

    /**
     * Makes a new container current and tells the listener.
     *
     * @param container the new container
     * @param version its version
     */
    public void setContainer(Container container, String version) {
        mContainer = container;
        if (mListener != null) {
            mListener.onContainerAvailable(this, version);
        }
    }
}
