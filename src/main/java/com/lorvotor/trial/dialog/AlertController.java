/*
 * Builds and sizes a custom alert dialog inside a given Window. AlertParams collects the caller's
 * settings, and apply() copies them into an AlertController, creating a list view and adapter when
 * items, a cursor or an adapter were given. installContent() must then run: it sets the layout and
 * wires the title, message, buttons, close panel, custom view and list into it, reading the setter
 * values stored so far. Button and close clicks travel as Messages through a Handler that either
 * calls the listener or dismisses the dialog. After a global layout pass, resizeView caps the
 * panel to a fraction of the screen and shrinks the custom area to fit, and the listener removes
 * itself once a resize succeeds.
 */
package com.lorvotor.trial.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.ScreenSize;
import com.lorvotor.trial.view.ILinearLayout;

import java.lang.ref.WeakReference;

/**
 * Holds the dialog's settings until installContent runs, then keeps the inflated views so that
 * some setters (title, message, close button, message gravity) can also update a dialog already on
 * screen.
 */
public class AlertController {

    private final Context context;
    private final DialogInterface dialog;
    private final Window window;
    private CharSequence title;
    private CharSequence message;
    private ListView listView;
    private View customView;
    private int customPaddingLeft;
    private int customPaddingTop;
    private int customPaddingRight;
    private int customPaddingBottom;

    private ScrollView scrollView;
    private TextView messageView;

    private TextView positiveButton;
    private CharSequence positiveButtonText;
    private Message positiveButtonMessage;
    private TextView negativeButton;
    private CharSequence negativeButtonText;
    private Message negativeButtonMessage;
    private TextView neutralButton;
    private CharSequence neutralButtonText;
    private Message neutralButtonMessage;
    /**
     * Fractions of the screen used as the panel's size caps in resizeView. For example, on a
     * screen 1080 pixels wide, 0.88 gives a cap of (int)(1080 * 0.88) = 950 pixels.
     */
    private float widthPercent = 0.88f;
    private float heightPercent = 0.78f;
    private View closeButton;
    /**
     * Read both by setupClosePanel and by resizeView, which subtracts the close panel's height
     * from the space left for the custom view only while this is true.
     */
    private boolean closeButtonVisible = false;

    private View customTitleView;

    /**
     * True only after setCustomViewWithPadding; setCustomView clears it so that padding from an
     * earlier call is not applied.
     */
    private boolean customPaddingSet = false;
    private TextView titleView;
    /**
     * The first visible button that dismisses, checked in positive, negative, neutral order;
     * setupButtons gives it the colored background.
     */
    private TextView focusedButton;
    private boolean centerButtons;
    private boolean centerTitle;
    private boolean centerMessage;
    
    /**
     * Set by setButton. In this class they only decide which visible button setupButtons
     * highlights.
     */
    public boolean positiveButtonDismisses = true;
    public boolean negativeButtonDismisses = true;
    public boolean neutralButtonDismisses = true;

    private ListAdapter listAdapter;
    /**
     * -1 means no item; setupPanels checks and scrolls to the item only when it is above -1.
     */
    private int checkedItem = -1;
    private boolean showTitleDivider = false;
    /**
     * Copied in by AlertParams.apply. resizeView switches on it, so it must be set before the
     * first layout pass, because a switch on a null enum throws NullPointerException.
     */
    private AlertRequest alertRequest;

    /**
     * The handler is created with the no-argument Handler constructor, so it is bound to the
     * calling thread's Looper, and button messages are handled on that thread.
     */
    public AlertController(Context context, DialogInterface di, Window window) {
        this.context = context;
        this.dialog = di;
        this.window = window;
        this.buttonHandler = new ButtonHandler(di);
    }
    
    /**
     * Depth-first search that returns true at the first view whose onCheckIsTextEditor is true,
     * scanning each group's children from last to first.
     */
    static boolean containsTextEditor(View v) {
        if (v.onCheckIsTextEditor()) {
            return true;
        }
        
        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup)v;
            int i = vg.getChildCount();
            while (i > 0) {
                i--;
                View child = vg.getChildAt(i);
                if (containsTextEditor(child)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Must run after every setter that shapes content (custom view, buttons, list), because
     * setupView reads them once. requestFeature has to come before setContentView, since Android
     * rejects feature requests once content has been added.
     */
    public void installContent() {
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // With no text editor in the custom view, ALT_FOCUSABLE_IM keeps the dialog window from
        // working with the input method, so no soft keyboard is offered. A custom view that
        // contains an editor skips this so its keyboard can appear.
        if (customView == null || !containsTextEditor(customView)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        window.setContentView(R.layout.adg_alert_dialog);
        setupView();
    }

    /**
     * Before installContent this only stores the flag; afterwards it also shows or hides the close
     * panel. The next resize counts the panel's height only while the flag is true.
     */
    public void setCloseButtonVisible(boolean visible) {
        this.closeButtonVisible = visible;
        if (closeButton != null) {
            closeButton.setVisibility(this.closeButtonVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Read only in setupTitle, so it has no effect once installContent has run.
     */
    public void setCenterTitle(boolean center) {
        this.centerTitle = center;
    }

    /**
     * On a built view, false sets START gravity; setupMessage itself only ever applies CENTER.
     */
    public void setMessageCentered(boolean centered) {
        this.centerMessage = centered;
        if (messageView != null) {
            messageView.setGravity(centered ? Gravity.CENTER : Gravity.START);
        }
    }

    /**
     * A full-screen dialog is sized to the whole screen at the next resize.
     */
    public void setFullScreen(boolean fullScreen) {
        // Passing false restores the 0.88 and 0.78 defaults, which overwrites any ratio given
        // earlier to setWidthPercent.
        widthPercent = fullScreen ? 1.0f : 0.88f;
        heightPercent = fullScreen ? 1.0f : 0.78f;
    }

    /**
     * Used only when the dialog has neither a custom title nor a non-empty text title.
     */
    public void setShowTitleDivider(boolean show) {
        this.showTitleDivider = show;
    }

    /**
     * Takes precedence over a text title in setupTitle and is read only there.
     */
    public void setCustomTitle(View customTitleView) {
        this.customTitleView = customTitleView;
    }

    /**
     * Before installContent, a null message makes setupMessage remove the message view. Afterwards
     * the text is only replaced on the existing view.
     */
    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public TextView getMessageView() {
      return messageView;
    }

    /**
     * Set the view to display in the dialog.
     */
    public void setCustomView(View view) {
        customView = view;
        // Clears the flag so that padding stored by an earlier setCustomViewWithPadding call is
        // not applied to this view.
        customPaddingSet = false;
    }

    /**
     * Set the view to display in the dialog along with the spacing around that
     * view
     */
    public void setCustomViewWithPadding(View view, int left, int top, int right, int bottom) {
        customView = view;
        customPaddingSet = true;
        customPaddingLeft = left;
        customPaddingTop = top;
        customPaddingRight = right;
        customPaddingBottom = bottom;
    }

	public void setButton(int whichButton, CharSequence text,
						  DialogInterface.OnClickListener listener, Message msg, boolean dismiss) {

		// When only a listener is given, the Message carries the button constant as what and the
		// listener as obj, and its target is buttonHandler. When both are null, the button has no
		// message, so clicking it falls back to dismissing the dialog and getButton returns null
		// for it.
		if (msg == null && listener != null) {
			msg = buttonHandler.obtainMessage(whichButton, listener);
		}

		switch (whichButton) {

		case DialogInterface.BUTTON_POSITIVE:
			positiveButtonText = text;
			positiveButtonMessage = msg;
			this.positiveButtonDismisses = dismiss;
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			negativeButtonText = text;
			negativeButtonMessage = msg;
			this.negativeButtonDismisses = dismiss;
			break;

		case DialogInterface.BUTTON_NEUTRAL:
			neutralButtonText = text;
			neutralButtonMessage = msg;
			this.neutralButtonDismisses = dismiss;
			break;

		default:
			// Only the three DialogInterface button constants are accepted.
			throw new IllegalArgumentException("Button does not exist");
		}
	}

    public void setCenterButtons(boolean centerButtons) {
        this.centerButtons = centerButtons;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Gets one of the buttons used in the dialog.
     * <p>
     * If a button does not exist in the dialog, null will be returned.
     * 
     * @param whichButton one of {@link DialogInterface#BUTTON_POSITIVE},
     * {@link DialogInterface#BUTTON_NEGATIVE}, or
     * {@link DialogInterface#BUTTON_NEUTRAL}
     * @return the button from the dialog, or null if a button does not exist
     */
    public TextView getButton(int whichButton) {
        // A button is returned only when it has a message. A button with text but neither a
        // listener nor a message is therefore visible but reported as null. Before installContent
        // the button fields themselves are null.
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return positiveButtonMessage != null ? positiveButton : null;
            case DialogInterface.BUTTON_NEGATIVE:
                return negativeButtonMessage != null ? negativeButton : null;
            case DialogInterface.BUTTON_NEUTRAL:
                return neutralButtonMessage != null ? neutralButton : null;
            default:
                return null;
        }
    }

    @SuppressWarnings({
        "UnusedDeclaration"
    })
    public boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        // Only the message scroll view consumes keys; keyCode is ignored and the event alone is
        // passed on.
        return scrollView != null && scrollView.executeKeyEvent(event);
    }

    @SuppressWarnings({
        "UnusedDeclaration"
    })
    public boolean dispatchKeyUp(int keyCode, KeyEvent event) {
        return scrollView != null && scrollView.executeKeyEvent(event);
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Passes retry as true, so if the custom panel already fits, its height goes back to wrap and
     * another layout listener is added to measure it again.
     */
    public void refreshDialogSize() {
        if (window != null) {
            final View parent = window.findViewById(R.id.parentPanel);
            resizeView((ILinearLayout) parent, true);
        }
    }

    /**
     * Returns false while the parent is missing or not yet measured (height 0), which keeps the
     * calling layout listener registered for a later pass. Returns true once new layout params
     * have been applied.
     */
    private boolean resizeView(View parent, final boolean retry) {
        if (parent == null) return false;
        int finalHeight;
        {
            int h = parent.getHeight();
            int w = parent.getWidth();
            if (h <= 0) return false;
            ScreenSize size = ScreenSize.getCurrent();
            // In landscape the panel width comes from this short side of the screen; in portrait
            // it comes from maxWidth.
            int shortSize = Math.min(size.width, size.height);
            int maxWidth = (int) (size.width * widthPercent);
            int maxHeight = (int) (size.height * heightPercent);
            // AUTO narrows the width to the larger of half the limit and the measured width, but
            // only when the panel is no wider than the limit. Landscape 1920x1080: the limit is
            // 1080; w = 700 gives 540 and then 700, while w = 400 keeps 540. Portrait 1080 wide:
            // maxWidth 950 becomes 475, so w = 600 gives 600. DEFAULT keeps the full limit.
            switch (alertRequest) {
                case AUTO:
                    if (size.landscape) {
                        if (w <= shortSize) {
                            shortSize /= 2;
                            if (w > shortSize) {
                                shortSize = w;
                            }
                        }
                    } else {
                        if (w <= maxWidth) {
                            maxWidth /= 2;
                            if (w > maxWidth) {
                                maxWidth = w;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            ViewGroup.LayoutParams lpParent = parent.getLayoutParams();
            lpParent.width = size.landscape ? shortSize : maxWidth;
            // Height wraps unless the measured height is over the cap. For example, 1920 * 0.78
            // gives 1497, so a measured h of 1600 is pinned to 1497 and finalHeight follows it.
            lpParent.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            finalHeight = h;
            if (h > maxHeight) {
                lpParent.height = maxHeight;
                finalHeight = maxHeight;
            }
            if (customView != null) {
                int shift = this.closeButtonVisible ? window.findViewById(R.id.closePanel).getHeight() : 0;
                // Space left for the custom panel once the close, top and button panels are taken
                // out. For example, 1497 - 0 - 150 - 200 = 1147.
                int reserve = finalHeight - shift -
                        window.findViewById(R.id.topPanel).getHeight() - window.findViewById(R.id.buttonPanel).getHeight();
                View content = window.findViewById(R.id.customPanel);
                ViewGroup.LayoutParams lpContent = content.getLayoutParams();
                // A custom panel taller than the space left is pinned to it so the buttons stay on
                // screen. Otherwise, on a retry, it goes back to wrap content and a new listener
                // is added so the next layout measures its natural height.
                if (content.getHeight() > reserve) {
                    lpContent.height = reserve;
                } else if (retry) {
                    lpContent.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    listenForLayout();
                }
            }
            // Applying the params and requesting layout triggers another pass.
            parent.setLayoutParams(lpParent);
            parent.requestLayout();
            return true;
        }
    }

    /**
     * listenForLayout comes first so that the first layout pass resizes the panel. setupMessage
     * runs before setupPanels because it may hide contentPanel, and setupPanels checks that
     * visibility.
     */
    private void setupView() {
        listenForLayout();
        LinearLayout contentPanel = (LinearLayout) window.findViewById(R.id.contentPanel);
        setupMessage(contentPanel);
        
        boolean hasButtons = setupButtons();

        setupClosePanel();

        LinearLayout topPanel = (LinearLayout) window.findViewById(R.id.topPanel);
        boolean hasTitle = setupTitle(topPanel);

        final View buttonPanel = window.findViewById(R.id.buttonPanel);
        buttonPanel.requestFocus();

        if (!hasButtons) {
            buttonPanel.setVisibility(View.GONE);
        }

        FrameLayout customPanel = null;
        if (customView != null) {
            customPanel = (FrameLayout) window.findViewById(R.id.customPanel);
            FrameLayout custom = (FrameLayout) window.findViewById(R.id.custom);
            custom.addView(customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (customPaddingSet) {
                custom.setPadding(customPaddingLeft, customPaddingTop, customPaddingRight,
                        customPaddingBottom);
            }
            // setupMessage gives the content panel holding the list a weight of 1. Setting the
            // custom panel's weight to 0 leaves that extra space to the list.
            if (listView != null) {
                ((LinearLayout.LayoutParams) customPanel.getLayoutParams()).weight = 0;
            }

        } else {
            // With no custom view and no message, the empty custom panel stays as a 12dp spacer.
            // With a message, the panel is hidden.
            if (message == null) {
                final View container = window.findViewById(R.id.customPanel);
                ViewGroup.LayoutParams lp = container.getLayoutParams();
                lp.height = AppUtils.dpToPx(12.0F);
            } else {
                window.findViewById(R.id.customPanel).setVisibility(View.GONE);
            }
        }
        setupPanels(topPanel, contentPanel, customPanel, hasButtons, hasTitle, buttonPanel);
    }

    /**
     * Each call adds a new listener. The listener calls resizeView with retry false, so it never
     * adds another one, and it removes itself after the first resize that returns true.
     */
    private void listenForLayout() {
        final ILinearLayout parent = (ILinearLayout) window.findViewById(R.id.parentPanel);
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (resizeView(parent, false)) {
                    parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void setupClosePanel() {
        closeButton = this.window.findViewById(R.id.closePanel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The what value 1 equals ButtonHandler.MSG_DISMISS_DIALOG and the dialog is the
                // obj, so a click dismisses the dialog through the handler.
                buttonHandler.obtainMessage(1, dialog).sendToTarget();
            }
        });
        closeButton.setVisibility(closeButtonVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false only when there is no custom title and the text title is empty. titleView is
     * assigned only in the text-title branch, so setTitle on a dialog built without a title
     * updates no view.
     */
    private boolean setupTitle(LinearLayout topPanel) {
        boolean hasTitle = true;
        if (customTitleView != null) {
            // Add the custom title view directly to the topPanel layout
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            topPanel.addView(customTitleView, lp);
            
            // Hide the title template
            final View titleTemplate = window.findViewById(R.id.title_template);
            titleTemplate.setVisibility(View.GONE);
        } else {
            // Add title
            boolean hasTextTitle = !TextUtils.isEmpty(title);
            if (hasTextTitle) {
                topPanel.findViewById(R.id.title_template).setVisibility(View.VISIBLE);
                // The divider is always hidden under a text title; it is shown only when there is
                // no title and showTitleDivider is true.
                topPanel.findViewById(R.id.titleDivider).setVisibility(View.GONE);
                titleView = (TextView) window.findViewById(R.id.alertTitle);
                titleView.setText(title);
                if (centerTitle) {
                    titleView.setGravity(Gravity.CENTER);
                }
            } else {
                topPanel.findViewById(R.id.title_template).setVisibility(View.GONE);
                topPanel.findViewById(R.id.titleDivider).setVisibility(showTitleDivider ? View.VISIBLE : View.GONE);
                hasTitle = false;
            }
        }
        return hasTitle;
    }
    
    /**
     * With a message, the text goes into the scroll view. Without one, the message view is
     * removed, and either the scroll view is replaced by the list, which fills the content panel
     * at weight 1, or the whole content panel is hidden.
     */
    private void setupMessage(LinearLayout contentPanel) {
        scrollView = (ScrollView) window.findViewById(R.id.scrollView);
        scrollView.setFocusable(false);

		messageView = (TextView) window.findViewById(R.id.message);
		if (messageView == null) {
			return;
		}

		// Add the message text view
		if (message != null) {
			messageView.setText(message);
			if (centerMessage) {
				messageView.setGravity(Gravity.CENTER);
			}
		} else {
			messageView.setVisibility(View.GONE);
			scrollView.removeView(messageView);

			if (listView != null) {
				contentPanel.removeView(window.findViewById(R.id.scrollView));
				contentPanel.addView(listView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				contentPanel.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
			} else {
				contentPanel.setVisibility(View.GONE);
			}
		}
		
	}

	/**
	 * Returns whether any button has non-empty text, built as a bit mask. For example, dismissing
	 * negative and neutral buttons give 2 | 4 = 6, and the negative button is highlighted.
	 */
	private boolean setupButtons() {
        int BIT_BUTTON_POSITIVE = 1;
        int BIT_BUTTON_NEGATIVE = 2;
        int BIT_BUTTON_NEUTRAL = 4;
        int whichButtons = 0;
        
        positiveButton = (TextView) window.findViewById(R.id.positiveBtn);
        positiveButton.setBackgroundResource(R.drawable.btn_gray_selector);
        positiveButton.setTextColor(context.getResources().getColor(R.color.common_white));
        // Every button gets the shared click listener and the gray background, even a hidden one,
        // so only focusedButton differs in look.
        positiveButton.setOnClickListener(buttonClickListener);

        if (TextUtils.isEmpty(positiveButtonText)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(positiveButtonText);
            positiveButton.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
            if (positiveButtonDismisses) {
                this.focusedButton = positiveButton;
            }
        }

        negativeButton = (TextView) window.findViewById(R.id.negativeBtn);
        negativeButton.setBackgroundResource(R.drawable.btn_gray_selector);
        negativeButton.setTextColor(context.getResources().getColor(R.color.common_white));
        negativeButton.setOnClickListener(buttonClickListener);

        if (TextUtils.isEmpty(negativeButtonText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeButtonText);
            negativeButton.setVisibility(View.VISIBLE);

            if (focusedButton == null && negativeButtonDismisses) {
                this.focusedButton = negativeButton;
            }
            whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
        }

        neutralButton = (TextView) window.findViewById(R.id.neutralBtn);
        neutralButton.setBackgroundResource(R.drawable.btn_gray_selector);
        neutralButton.setTextColor(context.getResources().getColor(R.color.common_white));
        neutralButton.setOnClickListener(buttonClickListener);

        if (TextUtils.isEmpty(neutralButtonText)) {
            neutralButton.setVisibility(View.GONE);
        } else {
            neutralButton.setText(neutralButtonText);
            neutralButton.setVisibility(View.VISIBLE);

            if (focusedButton == null && neutralButtonDismisses) {
                this.focusedButton = neutralButton;
            }

            whichButtons = whichButtons | BIT_BUTTON_NEUTRAL;
        }

        // Replaces the gray background on the highlighted button with the colored one.
        if (focusedButton != null) {
            focusedButton.setBackgroundResource(R.drawable.btn_color_selector);
            focusedButton.setTextColor(context.getResources().getColor(R.color.common_white));
        }
        return whichButtons != 0;
    }

	private void setupPanels(LinearLayout topPanel, LinearLayout contentPanel,
			View customPanel,  boolean hasButtons, boolean hasTitle,
			View buttonPanel) {
        View[] panels = new View[4];
        boolean[] hasFocus = new boolean[4];

        // Slots are filled in title, content, custom, buttons order; the content slot is always
        // taken, and is null when that panel is hidden.
        int panelCount = 0;
        if (hasTitle) {
            panels[panelCount] = topPanel;
            hasFocus[panelCount] = false;

            panelCount++;
        }

        if (contentPanel.getVisibility() == View.GONE) {
            panels[panelCount] = null;
        } else {
            panels[panelCount] = contentPanel;
        }
        hasFocus[panelCount] = listView != null;
        panelCount++;

        if (customPanel != null) {
            panels[panelCount] = customPanel;
            hasFocus[panelCount] = this.centerButtons;
            panelCount++;
        }

        if (hasButtons) {
            panels[panelCount] = buttonPanel;
            hasFocus[panelCount] = true;
        }

        // The adapter is bound only here, after setupMessage has placed the list in the content
        // panel. A checked item over -1 is marked and scrolled into view.
        if (listView != null && listAdapter != null) {
            listView.setAdapter(listAdapter);
            if (checkedItem > -1) {
                listView.setItemChecked(checkedItem, true);
                listView.setSelection(checkedItem);
            }
        }
    }

    /**
     * The button constants are the negative values -1, -2 and -3, so they cannot collide with the
     * positive codes 1 and 2 used here.
     */
    private static final class ButtonHandler extends Handler {

        // Button clicks use the DialogInterface.BUTTON_* constants as Message.what
        private static final int MSG_DISMISS_DIALOG = 1;

        private static final int MSG_FOCUS_TEXT = 2;

        /**
         * Held weakly, so get() may return null once the dialog is collected; a listener would
         * then receive null as its dialog.
         */
        private WeakReference<DialogInterface> dialogRef;

        public ButtonHandler(DialogInterface dialog) {
            dialogRef = new WeakReference<DialogInterface>(dialog);
        }

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DialogInterface.BUTTON_POSITIVE:
			case DialogInterface.BUTTON_NEGATIVE:
			case DialogInterface.BUTTON_NEUTRAL:
				((DialogInterface.OnClickListener) msg.obj).onClick(dialogRef.get(), msg.what);
				break;

			case MSG_DISMISS_DIALOG:
				((DialogInterface) msg.obj).dismiss();
				break;

			// Focuses the TextView carried in obj, both normally and in touch mode; any other obj
			// is ignored.
			case MSG_FOCUS_TEXT:
				if (msg.obj != null && (msg.obj instanceof TextView)) {
					((TextView) msg.obj).requestFocus();
					((TextView) msg.obj).requestFocusFromTouch();
				}

				break;
			default:
				break;
			}
		}
    }

    /**
     * Assigned in the constructor and used by setButton, the close panel and the click listener.
     */
    private Handler buttonHandler;

	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Message m = null;
			if (v == positiveButton && positiveButtonMessage != null) {
				// Sends a copy, because Android recycles a Message after handling it; the stored
				// template has to stay usable for later clicks.
				m = Message.obtain(positiveButtonMessage);
			} else if (v == negativeButton && negativeButtonMessage != null) {
				m = Message.obtain(negativeButtonMessage);
			} else if (v == neutralButton && neutralButtonMessage != null) {
				m = Message.obtain(neutralButtonMessage);
			}

			// A button with a message only runs that message. Only a click with no matching
			// message falls back to dismissing the dialog.
			if (m != null) {
				m.sendToTarget();
			} else {
				buttonHandler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, dialog)
						.sendToTarget();
			}
		}
	};

    /**
     * ListView whose recycleOnMeasure answer is the flag that createListView copies from
     * AlertParams.recycleOnMeasure.
     */
    public static class RecycleListView extends ListView {
        boolean recycleEnabled = true;

        public RecycleListView(Context context) {
            super(context);
        }

        public RecycleListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RecycleListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected boolean recycleOnMeasure() {
            return recycleEnabled;
        }
    }

	/**
	 * Collects dialog settings in public fields. apply() then pushes them into an AlertController
	 * before installContent runs.
	 */
	public static class AlertParams {
		public final Context context;

		public final LayoutInflater inflater;
		public CharSequence title;
		public View customTitleView;

		public CharSequence message;

		public CharSequence positiveButtonText;

		public DialogInterface.OnClickListener positiveButtonListener;
		public CharSequence negativeButtonText;

		public DialogInterface.OnClickListener negativeButtonListener;

		public CharSequence neutralButtonText;
		public DialogInterface.OnClickListener neutralButtonListener;

		public boolean positiveButtonDismisses = true;
		public boolean negativeButtonDismisses = true;
		public boolean neutralButtonDismisses = true;

		public boolean cancelable;

		public DialogInterface.OnCancelListener onCancelListener;
		public DialogInterface.OnKeyListener onKeyListener;

		public CharSequence[] items;

		public ListAdapter adapter;
		public DialogInterface.OnClickListener itemsListener;
		public Cursor cursor;
		public String labelColumn;

		public View customView;
		/**
		 * Whether the custom view is shown with the padding values below.
		 */

		public boolean viewSpecified = false;

		public int customPaddingLeft;

		public int customPaddingTop;

		public int customPaddingRight;

		public int customPaddingBottom;

		/**
		 * Indexed by list position, so it must be at least as long as the item list, or getView
		 * and the click handler throw ArrayIndexOutOfBoundsException.
		 */
		public boolean checkedItems[];

		public DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
		public boolean isMultiChoice;
		public boolean isSingleChoice;

		public int checkedItem = -1;

		public AdapterView.OnItemSelectedListener onItemSelectedListener;
		public OnPrepareListViewListener onPrepareListViewListener;

		public String checkedColumn;

		public boolean centerButtons;

		public boolean recycleOnMeasure = true;

		public boolean allowAutoFocus = true;
        /**
         * Defaults to DEFAULT so the controller's switch in resizeView always receives a value,
         * unless a caller sets null.
         */
        public AlertRequest alertRequest = AlertRequest.DEFAULT;
        public boolean showDivider = true;
        public boolean forceInverseBackground = false;
        public boolean closeButtonVisible = false;
        public boolean titleVisible = true;
        public boolean horizontalButtons;
        public boolean topAligned;
        public boolean animated;
        public boolean fullScreen;
        public boolean canceledOnTouchOutside;
        public boolean bottomAnchored;
        public boolean customFlag;

        public interface OnPrepareListViewListener {

            /**
             * Called before the ListView is bound to an adapter.
             *
             * @param listView The ListView that will be shown in the dialog.
             */
			void onPrepareListView(ListView listView);
		}

		/**
		 * Dialogs are cancelable unless a caller clears the flag.
		 */
		public AlertParams(Context context) {
			this.context = context;
			cancelable = true;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A custom title wins over a text title. A button is set only when its text is non-null.
		 * Everything here must run before installContent, which reads these values once.
		 */
		public void apply(AlertController dialog) {

            dialog.setCloseButtonVisible(closeButtonVisible);

            if (customTitleView != null) {
				dialog.setCustomTitle(customTitleView);
			} else if (title != null) {
				dialog.setTitle(title);
			}
			if (message != null) {
				dialog.setMessage(message);
			}

			if (positiveButtonText != null) {
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText,
						positiveButtonListener, null, this.positiveButtonDismisses);
			}

			if (negativeButtonText != null) {
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText,
						negativeButtonListener, null, this.negativeButtonDismisses);
			}

			if (neutralButtonText != null) {
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText,
						neutralButtonListener, null, this.neutralButtonDismisses);
			}

			if (this.centerButtons) {
				dialog.setCenterButtons(true);
			}

			// For a list, the client can either supply an array of items or an
			// adapter or a cursor
			if ((items != null) || (cursor != null) || (adapter != null)) {
				// Any one of items, cursor or adapter is enough to build a list view.
				createListView(dialog);
			}

			if (customView != null) {
				if (viewSpecified) {
					dialog.setCustomViewWithPadding(customView, customPaddingLeft,
							customPaddingTop, customPaddingRight, customPaddingBottom);
				} else {
					dialog.setCustomView(customView);
				}
			}

            dialog.alertRequest = alertRequest;
        }

        /**
         * Chooses the adapter by mode. Multi-choice uses the items array or a cursor with label
         * and checked columns. Otherwise the list uses the caller's adapter, an ArrayAdapter over
         * the items, or a SimpleCursorAdapter over the cursor. A caller's adapter is used only in
         * the single or plain mode with no cursor.
         */
        private void createListView(final AlertController dialog) {

            // The inflated layout's root must be a RecycleListView, or this cast throws
            // ClassCastException.
            final RecycleListView listView = (RecycleListView) inflater.inflate(
                    R.layout.adg_select_dialog, null);

            ListAdapter adapter;

			if (isMultiChoice) {
				if (cursor == null) {
                    adapter = new ArrayAdapter<CharSequence>(context,
							R.layout.adg_select_dialog_multichoice, R.id.text1, items) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            // Marks rows as checked when they are drawn, from checkedItems; a
                            // false entry does not uncheck a row.
                            if (checkedItems != null) {
                                boolean isItemChecked = checkedItems[position];
                                if (isItemChecked) {
                                    listView.setItemChecked(position, true);
                                }
                            }
                            return view;
                        }
					};

				} else {
                    adapter = new CursorAdapter(context, cursor, false) {

						private final int labelColumnIndex;
						private final int checkedColumnIndex;

						{
							final Cursor cursor = getCursor();

							// Both columns must exist, since getColumnIndexOrThrow throws
							// IllegalArgumentException, so labelColumn and checkedColumn are
							// required for a multi-choice cursor.
							labelColumnIndex = cursor.getColumnIndexOrThrow(labelColumn);
							checkedColumnIndex = cursor.getColumnIndexOrThrow(checkedColumn);
						}

						@Override
						public void bindView(View view, Context context, Cursor cursor) {
							CheckedTextView text = (CheckedTextView) view
									.findViewById(R.id.text1);
							text.setText(cursor.getString(labelColumnIndex));
							// A row is checked only when the column's integer value is exactly 1;
							// any other value unchecks it.
							listView.setItemChecked(cursor.getPosition(),
									cursor.getInt(checkedColumnIndex) == 1);
						}

						@Override
						public View newView(Context context, Cursor cursor, ViewGroup parent) {
							return inflater.inflate(R.layout.adg_select_dialog_multichoice,
									parent, false);
						}
					};
				}
			} else {
				int layout = isSingleChoice ? R.layout.adg_select_dialog_singlechoice
						: R.layout.adg_select_dialog_item;

				if (cursor == null) {
                    adapter = this.adapter != null ? this.adapter : new ArrayAdapter<CharSequence>(
							context, layout, R.id.text1, items) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            return super.getView(position, convertView, parent);
                        }
					};
				} else {
                    adapter = new SimpleCursorAdapter(context, layout, cursor,
							new String[]{
								labelColumn}, new int[]{R.id.text1}) {
						@Override
						public void bindView(View view, Context context, Cursor cursor) {
							super.bindView(view, context, cursor);
						}
					};
				}
			}

			// Runs before any adapter is bound, since binding waits for setupPanels.
			if (onPrepareListViewListener != null) {
				onPrepareListViewListener.onPrepareListView(listView);
			}

			// The adapter is set on the ListView later, in setupPanels.
			dialog.listAdapter = adapter;
			dialog.checkedItem = checkedItem;

			// itemsListener takes precedence over multiChoiceListener. Each click reports the
			// position and then dismisses, except in single-choice mode where the dialog stays
			// open.
			if (itemsListener != null) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						itemsListener.onClick(dialog.dialog, position);
						if (!isSingleChoice) {
							dialog.dialog.dismiss();
						}
					}
				});

			} else if (multiChoiceListener != null) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// AbsListView toggles the checked state before calling the click listener,
						// so this reads the new state and copies it back into checkedItems.
						if (checkedItems != null) {
							checkedItems[position] = listView.isItemChecked(position);
						}
						multiChoiceListener.onClick(dialog.dialog, position,
                                listView.isItemChecked(position));
                    }
                });
            }

            // Attach a given OnItemSelectedListener to the ListView
            if (onItemSelectedListener != null) {
                listView.setOnItemSelectedListener(onItemSelectedListener);
            }

			// Without either choice flag the list stays in no-choice mode, where ListView ignores
			// setItemChecked, so checkedItem marks nothing.
			if (isSingleChoice) {
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			} else if (isMultiChoice) {
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			}

			listView.recycleEnabled = recycleOnMeasure;
			// setupMessage inserts this list only when the dialog has no message.
			dialog.listView = listView;
		}
	}

    /**
     * Read at the next resize; setFullScreen overwrites it.
     */
    public void setWidthPercent(float ratio) {
        widthPercent = ratio;
    }

    /**
     * Works only after installContent has set the content view; before that, the panel lookup
     * returns null.
     */
    public void setPanelBackground(int resId) {
        window.findViewById(R.id.parentPanel).setBackgroundResource(resId);
    }
}
