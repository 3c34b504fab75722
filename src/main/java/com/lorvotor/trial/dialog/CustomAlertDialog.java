package com.lorvotor.trial.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotor.trial.R;
import com.solmevo.trial.util.FontHelper;
import com.solmevo.trial.util.ScreenSize;

/**
 * Dialog whose layout and button handling live in an AlertController built from the window; the
 * Builder fills AlertParams and applies them to that controller in create().
 */
public class CustomAlertDialog extends Dialog implements DialogInterface {

	/**
	 * Uses the fixed alert style regardless of caller; cancelable flag and cancel listener are
	 * applied before the controller is built.
	 */
	protected CustomAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.nd_alert_dialog);
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
		// The controller is created in every constructor, so mAlert is non-null once construction
		// completes; the null checks elsewhere never trigger for instances built here.
		mAlert = new AlertController(context, this, getWindow());
	}

	protected CustomAlertDialog(Context context) {
		this(context, R.style.nd_alert_dialog);
	}

    /**
     * Every other constructor funnels here or repeats the controller creation; a new constructor
     * must also create mAlert or the delegating methods throw.
     */
    protected CustomAlertDialog(Context context, int theme) {
        super(context, theme);
		mAlert = new AlertController(context, this, getWindow());
    }

    private AlertController mAlert;
	private boolean bottomAnchored = false;

	/**
	 * Bottom anchoring is applied after super.show() because the window attributes and layout only
	 * take effect on a shown window; setting them before show would be overwritten.
	 */
	@Override
	public void show() {
		super.show();

		// set up ui
		if (bottomAnchored) {
			Window window = getWindow();
			window.setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams attrs = window.getAttributes();
			// Width comes from the current screen size in pixels while the height keeps whatever
			// the window already has.
			window.setLayout(ScreenSize.getCurrent().width, attrs.height);
            if (mAlert != null) {
                // A scale of 1.0 lets the content span the full window width to match the
                // full-screen-width window.
                mAlert.setWidthPercent(1.0F);
            }
			// A bottom-anchored dialog always becomes cancelable by an outside touch, overriding
			// any earlier setCanceledOnTouchOutside(false).
			setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Gets one of the buttons used in the dialog.
	 *
	 * @param whichButton
	 *            The identifier of the button that should be returned.
	 *            For example, this can be DialogInterface.BUTTON_POSITIVE.
	 * @return The button from the dialog.
	 */
	public TextView getButton(int whichButton) {
		return mAlert.getButton(whichButton);
	}

	/**
	 * Gets the list view used in the dialog.
	 *
	 * @return The {@link ListView} from the dialog.
	 */
	public ListView getListView() {
		return mAlert.getListView();
	}

	public void setHeaderVisible(boolean visible) {
		mAlert.setCloseButtonVisible(visible);
	}

	/**
	 * Sets the title on both the platform window and the controller so each stays in sync.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		mAlert.setTitle(title);
	}

	public void setMessageCentered(boolean centered) {
		mAlert.setMessageCentered(centered);
	}

	public void setTitleCentered(boolean centered) {
		mAlert.setCenterTitle(centered);
	}

	public void setCustomTitleView(View customTitleView) {
		mAlert.setCustomTitle(customTitleView);
	}

	/**
	 * Sets the message to display.
	 *
	 * @param message
	 *            The message to display in the dialog.
	 */
	public void setMessage(CharSequence message) {
		mAlert.setMessage(message);
	}

	public TextView getMessageView() {
		return mAlert.getMessageView();
	}

	/**
	 * Set the view to display in the dialog.
	 */
	public void setCustomView(View view) {
		mAlert.setCustomView(view);
	}
	public void setCustomViewPadding(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
		mAlert.setCustomViewWithPadding(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
	}


	/**
	 * Set a message to be sent when a button is pressed.
	 *
	 * @param whichButton
	 *            Which button to set the message for, can be one of
	 *            {@link DialogInterface#BUTTON_POSITIVE},
	 *            {@link DialogInterface#BUTTON_NEGATIVE}, or
	 *            {@link DialogInterface#BUTTON_NEUTRAL}
	 * @param text
	 *            The text to display in the button.
	 * @param msg
	 *            The {@link Message} to be sent when clicked.
	 */
	public void setButton(int whichButton, CharSequence text, Message msg) {
		// Message-based buttons pass a null listener; the listener overloads pass a null message,
		// so each button carries only one of the two.
		mAlert.setButton(whichButton, text, null, msg, true);
	}

	public void setButton(int whichButton, CharSequence text, Message msg, boolean enabled) {
		mAlert.setButton(whichButton, text, null, msg, enabled);
	}

	/**
	 * Set a listener to be invoked when a button of the dialog is pressed.
	 *
	 * @param whichButton
	 *            Which button to set the listener on, can be one of
	 *            {@link DialogInterface#BUTTON_POSITIVE},
	 *            {@link DialogInterface#BUTTON_NEGATIVE}, or
	 *            {@link DialogInterface#BUTTON_NEUTRAL}
	 * @param text
	 *            The text to display in the button.
	 * @param listener
	 *            The {@link DialogInterface.OnClickListener} to use.
	 */
	public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
		mAlert.setButton(whichButton, text, listener, null, true);
	}

	public void setButton(int whichButton, CharSequence text, OnClickListener listener, boolean enabled) {
		mAlert.setButton(whichButton, text, listener, null, enabled);
	}

	/**
	 * @deprecated Use {@link #setButton(int, CharSequence, Message)} with argument
	 *             {@link DialogInterface#BUTTON_POSITIVE}
	 */
	@Deprecated
	public void setPositiveButton(CharSequence text, Message msg) {
		setButton(BUTTON_POSITIVE, text, msg);
	}

	/**
	 * @deprecated Use {@link #setButton(int, CharSequence, Message)} with argument
	 *             {@link DialogInterface#BUTTON_NEGATIVE}
	 */
	@Deprecated
	public void setNegativeButton(CharSequence text, Message msg) {
		setButton(BUTTON_NEGATIVE, text, msg);
	}

	/**
	 * @deprecated Use {@link #setButton(int, CharSequence, Message)} with argument
	 *             {@link DialogInterface#BUTTON_NEUTRAL}
	 */
	@Deprecated
	public void setNeutralButton(CharSequence text, Message msg) {
		setButton(BUTTON_NEUTRAL, text, msg);
	}
	
	/**
	 * @deprecated Use {@link #setButton(int, CharSequence, OnClickListener)}
	 *             with argument {@link DialogInterface#BUTTON_POSITIVE}
	 */
	@Deprecated
	public void setPositiveButton(CharSequence text, final OnClickListener listener) {
		setButton(BUTTON_POSITIVE, text, listener);
	}

	/**
	 * @deprecated Use {@link #setButton(int, CharSequence, OnClickListener)}
	 *             with argument {@link DialogInterface#BUTTON_NEGATIVE}
	 */
	@Deprecated
	public void setNegativeButton(CharSequence text, final OnClickListener listener) {
		setButton(BUTTON_NEGATIVE, text, listener);
	}

	/**
	 * @deprecated Use {@link #setButton(int, CharSequence, OnClickListener)}
	 *             with argument {@link DialogInterface#BUTTON_NEUTRAL}
	 */
	@Deprecated
	public void setNeutralButton(CharSequence text, final OnClickListener listener) {
		setButton(BUTTON_NEUTRAL, text, listener);
	}

	public void setFullScreen(boolean fullScreen) {
		mAlert.setFullScreen(fullScreen);
	}

	/**
	 * Content is installed only on first creation, so controller settings made before show() are
	 * what the layout is built from.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAlert.installContent();
	}

	/**
	 * Re-applies controller state when the window is attached, so changes made after
	 * installContent still show up.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAlert != null) {
			mAlert.refreshDialogSize();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * The controller gets the key first; only keys it does not consume reach the default dialog
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mAlert.dispatchKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mAlert.dispatchKeyUp(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Lets callers push changes made after show() into the visible layout.
	 */
	public void refreshContent() {
		if (mAlert != null) {
			mAlert.refreshDialogSize();
		}
	}

	/**
	 * Read only in show(), so changing it on an already shown dialog has no effect until the next
	 * show().
	 */
	public void setBottomAnchored(boolean bottomAnchored) {
		this.bottomAnchored = bottomAnchored;
	}

	/**
	 * Builder class for {@link CustomAlertDialog} objects.
	 */
	public static class Builder {
		private final AlertController.AlertParams params;

		/**
		 * Constructor using a context for this builder and the {@link CustomAlertDialog}
		 * it creates.
		 */
		public Builder(Context context) {
			params = new AlertController.AlertParams(context);
		}

		/**
		 * Set the title using the given resource id.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setTitle(int titleId) {
			params.title = params.context.getText(titleId);
			return this;
		}

		/**
		 * Set the title displayed in the {@link Dialog}.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setTitle3(CharSequence title) {
			params.title = title;
			return this;
		}

		/**
		 * Set the custom title view.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setCustomTitle(View view) {
			params.customTitleView = view;
			return this;
		}

		/**
		 * Set the message to display using the given resource id.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setMessage(int messageId) {
			params.message = params.context.getText(messageId);
			return this;
		}

		/**
		 * Set the message to display.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setMessage(CharSequence message) {
			params.message = message;
			return this;
		}

		/**
		 * Set the request to notify
		 *
		 * @param request
		 */
		public Builder setRequest(AlertRequest request) {
			params.alertRequest = request;
			return this;
		}

		/**
		 * Set the button resource and a listener to be invoked when the positive button of the dialog is pressed.
		 * 
		 * @param textId
		 *            The resource id of the text to display in the positive
		 *            button
		 * @param listener
		 *            The {@link DialogInterface.OnClickListener} to use.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setPositiveButton(int textId, final OnClickListener listener) {
			params.positiveButtonText = params.context.getText(textId);
			params.positiveButtonListener = listener;
			return this;
		}

		/**
		 * Set the button text and a listener to be invoked when the positive button of the dialog is pressed.
		 * 
		 * @param text
		 *            The text to display in the positive button
		 * @param listener
		 *            The {@link DialogInterface.OnClickListener} to use.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
			params.positiveButtonText = text;
			params.positiveButtonListener = listener;
			return this;
		}

		/**
		 * Set the button resource and a listener to be invoked when the negative button of the dialog is pressed.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setNegativeButton(int textId, final OnClickListener listener) {
			// Setting a negative button also switches the buttons to the non-horizontal layout;
			// call setHorizontalButtons(true) afterwards to override this.
			params.negativeButtonText = params.context.getText(textId);
			params.negativeButtonListener = listener;

			setHorizontalButtons(false);
			return this;
		}

		/**
		 * Set the button and a listener to be invoked when the negative button of the dialog is pressed.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
			params.negativeButtonText = text;
			params.negativeButtonListener = listener;

			setHorizontalButtons(false);
			return this;
		}

		/**
		 * Set the button resource and a listener to be invoked when the neutral button of the dialog is pressed.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setNeutralButton(int textId, final OnClickListener listener) {
			// Setting a neutral button clears top alignment; call setTopAligned(true) afterwards
			// to keep it.
			params.neutralButtonText = params.context.getText(textId);
			params.neutralButtonListener = listener;
			setTopAligned(false);
			return this;
		}

		/**
		 * Set the button and a listener to be invoked when the neutral button of the dialog is pressed.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setNeutralButton(CharSequence text, final OnClickListener listener) {
			params.neutralButtonText = text;
			params.neutralButtonListener = listener;
			setTopAligned(false);
			return this;
		}

		/**
		 * Sets the visible of the title bar.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setTitleVisible(boolean visible) {
			params.titleVisible = visible;
			return this;
		}

		/**
		 * Sets the buttons layout to horizontal.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setHorizontalButtons(boolean horizontal) {
			params.horizontalButtons = horizontal;
			return this;
		}

		/**
		 * Sets the buttons layout to TopAligned.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setTopAligned(boolean topAligned) {
			params.topAligned = topAligned;
			return this;
		}
		/**
		 * Sets whether the dialog is cancelable or not.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setCancelable(boolean cancelable) {
			params.cancelable = cancelable;
			return this;
		}

		/**
		 * Sets the callback that will be called if the dialog is canceled.
		 * 
		 * @see #setCancelable(boolean)
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setOnCancelListener2(OnCancelListener onCancelListener) {
			params.onCancelListener = onCancelListener;
			return this;
		}

		/**
		 * Sets the callback that will be called if a key is dispatched to the
		 * dialog.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setOnKeyListener(OnKeyListener onKeyListener) {
			params.onKeyListener = onKeyListener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * This should be an array type i.e. R.array.foo
		 */
		public Builder setItems(int itemsId, final OnClickListener listener) {
			// Resolves the array immediately against the builder's context, so a missing resource
			// throws here rather than in create().
			params.items = params.context.getResources().getTextArray(itemsId);
			params.itemsListener = listener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 */
		public Builder setItems(CharSequence[] items, final OnClickListener listener) {
			params.items = items;
			params.itemsListener = listener;
			return this;
		}

		/**
		 * Set a list of items, which are supplied by the given {@link ListAdapter}, to be
		 * displayed in the dialog as the content, you will be notified of the
		 * selected item via the supplied listener.
		 */
		public Builder setAdapter(final ListAdapter adapter, final OnClickListener listener) {
			params.adapter = adapter;
			params.itemsListener = listener;
			return this;
		}

		/**
		 * Set a list of items, which are supplied by the given {@link Cursor},
		 * to be displayed in the dialog as the content, you will be notified
		 * of the selected item via the supplied listener.
		 *
		 * @param cursor
		 *            the cursor used to provide the items.
		 * @param listener
		 *            notified when an item on the list is clicked.
		 * @param labelColumn
		 *            The column name on the cursor containing the string to
		 *            display in the label.
		 */
		public Builder setCursor(final Cursor cursor, final OnClickListener listener, String labelColumn) {
			params.cursor = cursor;
			params.labelColumn = labelColumn;
			params.itemsListener = listener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * This should be an array type, e.g. R.array.foo.
		 * 
		 * @param itemsId
		 *            the resource id of an array i.e. R.array.foo
		 * @param checkedItems
		 *            specifies which items are checked.
		 * @param listener
		 *            notified when an item on the list is clicked.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
			// Multi-choice mode is flagged here; checkedItems is kept by reference and is expected
			// to line up index for index with items.
			params.items = params.context.getResources().getTextArray(itemsId);
			params.multiChoiceListener = listener;
			params.checkedItems = checkedItems;
			params.isMultiChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * 
		 * @param items
		 *            the text of the items to be displayed in the list.
		 * @param checkedItems
		 *            specifies which items are checked.
		 * @param listener
		 *            notified when an item on the list is clicked.
		 */
		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, final OnMultiChoiceClickListener listener) {
			params.items = items;
			params.multiChoiceListener = listener;
			params.checkedItems = checkedItems;
			params.isMultiChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * 
		 * @param cursor
		 *            the cursor to retrieve the items from.
		 * @param isCheckedColumn
		 *            specifies the column name on the cursor to use to
		 *            determine whether a checkbox is checked or not.
		 * @param labelColumn
		 *            The column name on the cursor containing the string to
		 *            display in the label.
		 * @param listener
		 *            notified when an item on the list is clicked.
		 */
		public Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn, String labelColumn, OnMultiChoiceClickListener listener) {
			params.cursor = cursor;
			params.multiChoiceListener = listener;
			params.checkedColumn = isCheckedColumn;
			params.labelColumn = labelColumn;
			params.isMultiChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * This should be an array type i.e. R.array.foo. The list will be used
		 * as a "radiobutton group" with only one selection active.
		 *
		 * @param checkedItem
		 *            specifies which item is checked.
		 * @param listener
		 *            notified when an item on the list is clicked.
		 */
		public Builder setSingleChoiceItems(int itemsId, int checkedItem, final OnClickListener listener) {
			params.items = params.context.getResources().getTextArray(itemsId);
			params.itemsListener = listener;
			params.checkedItem = checkedItem;
			params.isSingleChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * The list will be used as a "radiobutton group" with only one
		 * selection active.
		 * 
		 * @param cursor
		 *            the cursor to retrieve the items from.
		 * @param checkedItem
		 *            specifies which item is checked.
		 * @param labelColumn
		 *            The column name on the cursor containing the string to
		 *            display in the label.
		 * @param listener
		 *            notified when an item on the list is clicked.
		 */
		public Builder setSingleChoiceItems(Cursor cursor, int checkedItem, String labelColumn, OnClickListener listener) {
			params.cursor = cursor;
			params.itemsListener = listener;
			params.checkedItem = checkedItem;
			params.labelColumn = labelColumn;
			params.isSingleChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * The list will be used as a "radiobutton group" with only one
		 * selection active.
		 *
		 * @param items
		 *            the items to be displayed.
		 * @param checkedItem
		 *            specifies which item is checked.
		 * @param listener
		 *            notified when an item on the list is clicked.
		 */
		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, final OnClickListener listener) {
			params.items = items;
			params.itemsListener = listener;
			params.checkedItem = checkedItem;
			params.isSingleChoice = true;
			return this;
		}

		/**
		 * Set a list of items, which are supplied by the given {@link ListAdapter}, to be
		 * displayed in the dialog as the content, you will be notified of the
		 * selected item via the supplied listener. The list will be used
		 * as a "radiobutton group" with only one selection active.
		 * 
		 * @param adapter
		 *            The {@link ListAdapter} to supply the list of items
		 * @param checkedItem
		 *            specifies which item is checked.
		 * @param listener
		 *            notified when an item on the list is clicked.
		 */
		public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, final OnClickListener listener) {
			params.adapter = adapter;
			params.itemsListener = listener;
			params.checkedItem = checkedItem;
			params.isSingleChoice = true;
			return this;
		}

		/**
		 * Sets a listener to be invoked when an item in the list is selected.
		 * 
		 * @param listener
		 *            The listener to be invoked.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
			params.onItemSelectedListener = listener;
			return this;
		}

		/**
		 * Set a custom view to be the contents of the Dialog.
		 * 
		 * @param view
		 *            The view to use as the contents of the Dialog.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setCustomView2(View view) {
			// Clears any spacing set by the other overload so the controller uses its default
			// spacing.
			params.customView = view;
			params.viewSpecified = false;
			return this;
		}

		/**
		 * Set a custom view to be the contents of the Dialog, specifying the
		 * spacing to appear around that view.
		 *
		 * @param view
		 *            The view to use as the contents of the Dialog.
		 * @param viewSpacingLeft
		 *            Extra space to appear to the left of <var>view</var>.
		 * @param viewSpacingTop
		 *            Extra space to appear above <var>view</var>.
		 * @param viewSpacingRight
		 *            Extra space to appear to the right of <var>view</var>.
		 * @param viewSpacingBottom
		 *            Extra space to appear below <var>view</var>.
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight,
								 int viewSpacingBottom) {
			params.customView = view;
			params.viewSpecified = true;
			params.customPaddingLeft = viewSpacingLeft;
			params.customPaddingTop = viewSpacingTop;
			params.customPaddingRight = viewSpacingRight;
			params.customPaddingBottom = viewSpacingBottom;
			return this;
		}

		/**
		 * Set the showing animation.
		 */
		public Builder setAnimated(boolean animated) {
			params.animated = animated;
			return this;
		}

		public Builder setFullScreen(boolean fullScreen) {
			params.fullScreen = fullScreen;
			return this;
		}

		/**
		 * Creates a {@link CustomAlertDialog} with the arguments supplied to this
		 * builder. It does not {@link Dialog#show()} the dialog.
		 * Use {@link #show2()} to create and display it in one step.
		 */
		public CustomAlertDialog create() {
			// Always uses the single-argument constructor, so the fixed alert style applies and no
			// cancel listener is passed at construction.
			final CustomAlertDialog dialog = new CustomAlertDialog(params.context);
			// Params are applied before the cancel and touch settings below, so those settings
			// override anything apply() set.
			params.apply(dialog.mAlert);
			dialog.setCancelable(params.cancelable);
			dialog.setOnCancelListener(params.onCancelListener);
			if (params.onKeyListener != null) {
				dialog.setOnKeyListener(params.onKeyListener);
			}
			// Applied unconditionally, so an unset canceledOnTouchOutside field replaces the
			// platform default.
			dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
			if (params.bottomAnchored) {
				dialog.setBottomAnchored(true);
			}

			return dialog;
		}

		/**
		 * Creates a {@link CustomAlertDialog} with the arguments supplied to this
		 * builder and {@link Dialog#show()}'s the dialog.
		 */
		public CustomAlertDialog show2() {
			CustomAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}

		/**
		 * Unlike the other setters this returns void, so it cannot be chained.
		 */
		public void setOutsideCancelable(boolean outsideCancelable){
			params.canceledOnTouchOutside = outsideCancelable;
		}
		public void setBottomAnchored(boolean bottomAnchored){
			params.bottomAnchored = bottomAnchored;
		}

		public Builder setCustomFlag(boolean flag) {
			params.customFlag = flag;
			return this;
		}
	}

	public static View createItemView(Context context, LinearLayout layout, LinearLayout.LayoutParams params, int id, View.OnClickListener listener){
		return createItemView(context, layout, params, id, listener, false);
	}
	/**
	 * Builds a centred 15dp text row from a string resource and appends it to the given layout;
	 * highlight only changes the text color.
	 */
	public static View createItemView(Context context, LinearLayout layout, LinearLayout.LayoutParams params, int id, View.OnClickListener listener, boolean hightlight){
		TextView textView = FontHelper.newTextView(context);
		textView.setTextColor(context.getResources().getColor(hightlight ? R.color.common_high_light : R.color.common_title_color));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textView.setBackgroundResource(R.drawable.item_selector);
		textView.setText(id);
		textView.setOnClickListener(listener);
		textView.setGravity(Gravity.CENTER);
		layout.addView(textView, params);
		return textView;
	}
	public static View createItemView(Context context, LinearLayout layout, LinearLayout.LayoutParams params, String text, View.OnClickListener listener){
		return createItemView(context, layout, params, text, listener, false);
	}
	public static View createItemView(Context context, LinearLayout layout, LinearLayout.LayoutParams params, String text, View.OnClickListener listener, boolean hightlight){
		TextView textView = FontHelper.newTextView(context);
		textView.setTextColor(context.getResources().getColor(hightlight ? R.color.common_high_light : R.color.common_title_color));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		textView.setBackgroundResource(R.drawable.item_selector);
		textView.setText(text);
		textView.setOnClickListener(listener);
		textView.setGravity(Gravity.CENTER);
		layout.addView(textView, params);
		return textView;
	}
}
