/*
 * Shows logged status entries one at a time on an Eclipse status line and drives an animated
 * activity indicator there. The listener callback keeps only error, warning and info entries and
 * queues them for a low-priority daemon thread. That thread takes one entry, posts it to the UI
 * thread, sleeps for a time based on the backlog, then posts a clearing update. Separately, begin
 * and end calls keep a map of activity ids to messages, and each change schedules a UI update. The
 * update shows the indicator while any id remains and puts all non-null messages into its tooltip.
 */
package org.solbevo.upnp.standalone;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.solbevo.upnp.misc.IStatusListener;
import org.solbevo.upnp.ui.AnimatedGif;
import org.solbevo.upnp.ui.UIUtil;

/**
 * Logging the UPnP service logs as Eclipse info, warning or error to the statusline
 * 
 */
public class StatuslineLogger implements IStatusListener {

    /**
     * Milliseconds a message stays when at most one entry was queued; a longer backlog divides
     * this value, as traced at the sleep below.
     */
    private static final long MESSAGE_DURATION = 10000;

    private final IStatusLineManager statusLineManager;

    private final Display display;

    private final Image imageWarning;

    private final Image imageError;

    private static class BackgroundProcessContributionItem extends
            ContributionItem {

        /**
         * Created anew on every fill; disposeGif first releases any earlier widget so the status
         * line does not collect several indicators.
         */
        private AnimatedGif indicator = null;

        private final Composite parent = null;

        /**
         * Kept so that the indicator created by fill receives the most recent text.
         */
        private String tooltip = null;

        BackgroundProcessContributionItem() {
            super();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.Composite)
         */
        @Override
        public void fill(Composite parent) {
            disposeGif();
            // 131072 = SWT.RIGHT
            indicator = new AnimatedGif(parent, 131072);
            indicator.setMargins(5, 1, 5, 1);
            indicator.setToolTipText(tooltip);
            URL url = UIUtil.resourceURLFromPlugin(
                    "org.solbevo.upnp.standalone", //$NON-NLS-1$
                    "/icons/background_activity.gif"); //$NON-NLS-1$
            indicator.setGifImage(url);
        }

        /**
         * The text takes effect on the indicator when fill creates it.
         */
        public void setTooltip(String text) {
            tooltip = text;
            if (parent != null) {
                fill(parent);
            }
        }

        /**
         * Returns early when there is no indicator or it is already disposed, so repeated calls do
         * nothing.
         */
        private void disposeGif() {
            if ((indicator == null) || indicator.isDisposed()) {
                return;
            }
            indicator.dispose();
            indicator = null;
        }
    }

    private class MessageSetter implements Runnable {

        private final IStatus status;

        MessageSetter(IStatus status) {
            this.status = status;
        }

        /**
         * A null status clears both the normal and the error message; the thread sends one after
         * every display period.
         */
        public void run() {
            if (status == null) {
                statusLineManager.setMessage(""); //$NON-NLS-1$
                statusLineManager.setErrorMessage(""); //$NON-NLS-1$
                return;
            }

            // Errors use the error slot and icon, warnings the warning icon on the normal message,
            // and every other severity a plain message.
            if (status.getSeverity() == IStatus.ERROR) {
                statusLineManager.setErrorMessage(imageError, status
                        .getMessage());
            } else if (status.getSeverity() == IStatus.WARNING) {
                statusLineManager.setMessage(imageWarning, status.getMessage());
            } else {
                statusLineManager.setMessage(status.getMessage());
            }

        }
    }

    private class MessageThread extends Thread {

        private boolean stop = false;

        /**
         * Shared queue of pending entries; this object also serves as the monitor for wait and
         * notifyAll.
         */
        private final ArrayList<IStatus> listMessages = new ArrayList<IStatus>();

        public MessageThread() {
            super("Show/Remove messages from status line after timeout"); //$NON-NLS-1$
            setDaemon(true);
            setPriority(MIN_PRIORITY);
        }

        public void run() {
            IStatus status;
            int size;
            while (!stop) {
                status = null;
                synchronized (listMessages) {
                    size = listMessages.size();
                    // Backlog trimming keeps only the five oldest entries, e.g. 60 queued leaves
                    // entries 1 to 5; size is then 5 and still counts the entry taken next.
                    if (size > 50) {
                        for (int i = size; i > 5; i--) {
                            listMessages.remove(i - 1);
                        }
                        size = listMessages.size();
                    }

                    if (size > 0) {
                        status = listMessages.remove(0);
                    }
                }

                if (status != null) {
                    display.asyncExec(new MessageSetter(status));
                    try {
                        // Size counts the entry just taken. Size 1 gives 10000 ms, size 2 gives
                        // 1.5 truncated to 1 and so 10000 ms, and size 4 gives 3, so 3333 ms.
                        if (size < 2) {
                            Thread.sleep(MESSAGE_DURATION);
                        } else {
                            Thread.sleep(MESSAGE_DURATION
                                    / (int) (size * 0.75));
                        }
                    } catch (InterruptedException e) {
                        // never mind
                    }
                    // No clearing update is posted once the display is gone.
                    if (!display.isDisposed()) {
                        display.asyncExec(new MessageSetter(null));
                    }
                } else {
                    try {
                        synchronized (listMessages) {
                            // Blocks until addMessage notifies; the outer loop then checks the
                            // queue again.
                            listMessages.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Callable from any thread; notifyAll wakes the consumer if it is waiting on an empty
         * queue.
         */
        public void addMessage(IStatus status) {
            synchronized (listMessages) {
                listMessages.add(status);
                listMessages.notifyAll();
            }
        }

        /**
         * The flag is read only at the top of the consumer loop, so the current display period or
         * wait finishes first.
         */
        public void giveUp() {
            stop = true;
        }
    }

    private final MessageThread threadMessages = new MessageThread();

    private final BackgroundProcessContributionItem indicatorItem;

    /**
     * Maps activity id to tooltip text; guarded by its own monitor because begin and end can come
     * from any thread.
     */
    private final Map<Integer, String> mapIndicationMessage = new HashMap<Integer, String>();

    /**
     * Creates both icons, then starts the consumer thread, then adds the indicator hidden to the
     * status line group named "BEGIN_GROUP".
     */
    public StatuslineLogger(Display display, IStatusLineManager statusLineManager) {
        this.display = display;
        this.statusLineManager = statusLineManager;
        imageWarning = UIUtil.imageDescriptorFromPlugin(
                "org.solbevo.upnp.standalone", "/icons/warning.png") //$NON-NLS-1$ //$NON-NLS-2$
                .createImage(false);
        imageError = UIUtil.imageDescriptorFromPlugin(
                "org.solbevo.upnp.standalone", "/icons/error.png") //$NON-NLS-1$ //$NON-NLS-2$
                .createImage(false);
        threadMessages.start();

        indicatorItem = new BackgroundProcessContributionItem();
        statusLineManager.appendToGroup("BEGIN_GROUP", indicatorItem); //$NON-NLS-1$
        indicatorItem.setVisible(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.solbevo.upnp.misc.IStatusListener#logging(org.eclipse.core.runtime.IStatus,
     *      java.lang.String)
     */
    public void logging(IStatus status, String plugin) {
        // Severities such as OK or CANCEL are dropped and never queued.
        if ((status.getSeverity() != IStatus.ERROR)
                && (status.getSeverity() != IStatus.WARNING)
                && (status.getSeverity() != IStatus.INFO)) {
            return;
        }
        threadMessages.addMessage(status);
    }

    /**
     * Enables the background indicator for the given id. This is meant to just
     * toggle the background indicator and has nothing to do with the status
     * messages.
     * 
     * @param indicationId
     *            The id of the indicator
     * @param backgroundMessage
     *            The message to be shown in the background indicator
     */
    public void beginBackroundActivityIndicatorFor(int indicationId,
            String backgroundMessage) {
        // With no usable display the id is not recorded at all.
        if ((display == null) || display.isDisposed()) {
            return;
        }
        synchronized (mapIndicationMessage) {
            // Beginning again with an existing id replaces its message.
            mapIndicationMessage.put(indicationId, backgroundMessage);
        }
        handleIndicator();
    }

    /**
     * Disables the background indicator for the given id. This is meant to just
     * toggle the background indicator and has nothing to do with the status
     * messages.
     * 
     * @param indicationId
     *            The id of the indicator
     */
    public void endBackroundActivityIndicatorFor(int indicationId) {
        synchronized (mapIndicationMessage) {
            mapIndicationMessage.remove(indicationId);
        }
        handleIndicator();
    }

    /**
     * The two methods above use this handler to make the real ui
     * interaction on the statusline.
     */
    private void handleIndicator() {
        if ((display == null) || display.isDisposed()) {
            return;
        }
        // Runs on the UI thread. The map is copied under its lock so iterating cannot clash with
        // begin or end calls. Each non-null message is followed by a newline, e.g. "A" and "B"
        // give "A\nB\n" in the map's order.
        display.asyncExec(new Runnable() {
            public void run() {
                Map<Integer, String> mapCopy = new HashMap<Integer, String>();
                synchronized (mapIndicationMessage) {
                    mapCopy.putAll(mapIndicationMessage);
                }
                StringBuilder buffer = new StringBuilder();
                for (String item : mapCopy.values()) {
                    if (item == null) {
                        continue;
                    }
                    buffer.append(item);
                    buffer.append('\n');
                }
                // Visibility depends on the number of ids, so an id whose message is null still
                // keeps the indicator shown.
                boolean showIndicator = !mapIndicationMessage.isEmpty();
                indicatorItem.setVisible(showIndicator);
                indicatorItem.setTooltip(buffer.toString());
                // A forced update makes the status line lay out again after the visibility change.
                statusLineManager.update(true);
            }
        });
    }

    /**
     * Stops the message logging on display
     */
    public void stop() {
        // Ends only the message thread; the activity indicator and the icons are left as they are.
        threadMessages.giveUp();
    }
}
