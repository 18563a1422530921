/*
 * Ties the views of the activity_main layout to typed public fields. Both inflate overloads build
 * the view tree and hand it to bind, which looks up nineteen child views by ID and builds an
 * instance only when every one is found. If any view is missing, bind throws a
 * NullPointerException naming a missing ID instead of returning a partial binding. The root view
 * must be a ScrollView, since bind casts it to one.
 */
package com.solvinex.overlay.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvinex.overlay.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Holds the exact view given to bind, cast to ScrollView, and getRoot hands it back unchanged.
     */
    private final ScrollView rootView;
    /**
     * Each public view field is assigned once in the constructor and is never null, because bind
     * only constructs an instance after all lookups succeed.
     */
    public final Button btnToggle, btnTest, btnOverlayPerm, btnListenPerm;
    public final Button btnSaveSettings, btnApplyStyle, btnApplyLrc, btnApplyCustom;
    public final EditText editLrc;
    public final TextView statusText, titleText, lblFont, lblSpacing;
    public final SeekBar seekFont, seekSpacing;
    public final CheckBox chkGlow, chkFading, chkTrans;
    public final Spinner spinnerPreset;

    /**
     * The only caller is bind, so every instance holds views that were already checked together;
     * the argument order must match the field assignments below.
     */
    private ActivityMainBinding(ScrollView rootView, Button btnToggle, Button btnTest,
            Button btnOverlayPerm, Button btnListenPerm, Button btnSaveSettings, Button btnApplyStyle,
            Button btnApplyLrc, Button btnApplyCustom,
            EditText editLrc, TextView statusText, TextView titleText, TextView lblFont, TextView lblSpacing,
            SeekBar seekFont, SeekBar seekSpacing, CheckBox chkGlow, CheckBox chkFading, CheckBox chkTrans,
            Spinner spinnerPreset) {
        this.rootView = rootView;
        this.btnToggle = btnToggle; this.btnTest = btnTest;
        this.btnOverlayPerm = btnOverlayPerm; this.btnListenPerm = btnListenPerm;
        this.btnSaveSettings = btnSaveSettings; this.btnApplyStyle = btnApplyStyle;
        this.btnApplyLrc = btnApplyLrc; this.btnApplyCustom = btnApplyCustom;
        this.editLrc = editLrc;
        this.statusText = statusText; this.titleText = titleText;
        this.lblFont = lblFont; this.lblSpacing = lblSpacing;
        this.seekFont = seekFont; this.seekSpacing = seekSpacing;
        this.chkGlow = chkGlow; this.chkFading = chkFading; this.chkTrans = chkTrans;
        this.spinnerPreset = spinnerPreset;
    }

    /**
     * Returns ScrollView rather than View, so callers get the concrete type without casting.
     */
    @Override public ScrollView getRoot() { return rootView; }

    /**
     * Inflates with no parent and no attaching, so the caller must attach getRoot() to a window or
     * container itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached and then added by hand when attachToParent is
        // true, so attachToParent with a null parent throws a NullPointerException here.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // A non-null parent lets the inflater build layout params for it even when not attaching,
        // and addView then attaches the root exactly once.
        if (attachToParent) parent.addView(root);
        // In the attach case the root is already in the parent before bind runs, so a missing view
        // throws after the parent has changed.
        return bind(root);
    }
    /**
     * Each findChildViewById call searches root's descendants for one ID, and the declared
     * variable type sets the expected view class; a view of another class under that ID fails with
     * a ClassCastException.
     */
    public static ActivityMainBinding bind(View root) {
        Button btnToggle = ViewBindings.findChildViewById(root, R.id.btnToggle);
        Button btnTest = ViewBindings.findChildViewById(root, R.id.btnTest);
        Button btnOverlayPerm = ViewBindings.findChildViewById(root, R.id.btnOverlayPerm);
        Button btnListenPerm = ViewBindings.findChildViewById(root, R.id.btnListenPerm);
        Button btnSaveSettings = ViewBindings.findChildViewById(root, R.id.btnSaveSettings);
        Button btnApplyStyle = ViewBindings.findChildViewById(root, R.id.btnApplyStyle);
        Button btnApplyLrc = ViewBindings.findChildViewById(root, R.id.btnApplyLrc);
        Button btnApplyCustom = ViewBindings.findChildViewById(root, R.id.btnApplyCustom);
        EditText editLrc = ViewBindings.findChildViewById(root, R.id.editLrc);
        TextView statusText = ViewBindings.findChildViewById(root, R.id.statusText);
        TextView titleText = ViewBindings.findChildViewById(root, R.id.titleText);
        TextView lblFont = ViewBindings.findChildViewById(root, R.id.lblFont);
        TextView lblSpacing = ViewBindings.findChildViewById(root, R.id.lblSpacing);
        SeekBar seekFont = ViewBindings.findChildViewById(root, R.id.seekFont);
        SeekBar seekSpacing = ViewBindings.findChildViewById(root, R.id.seekSpacing);
        CheckBox chkGlow = ViewBindings.findChildViewById(root, R.id.chkGlow);
        CheckBox chkFading = ViewBindings.findChildViewById(root, R.id.chkFading);
        CheckBox chkTrans = ViewBindings.findChildViewById(root, R.id.chkTrans);
        Spinner spinnerPreset = ViewBindings.findChildViewById(root, R.id.spinnerPreset);
        // All nineteen lookups must succeed, so a single missing ID blocks construction; the
        // (ScrollView) cast then fails if the layout's root is some other view type.
        if (btnToggle != null && btnTest != null && btnOverlayPerm != null && btnListenPerm != null && btnSaveSettings != null && btnApplyStyle != null && btnApplyLrc != null && btnApplyCustom != null && editLrc != null && statusText != null && titleText != null && lblFont != null && lblSpacing != null && seekFont != null && seekSpacing != null && chkGlow != null && chkFading != null && chkTrans != null && spinnerPreset != null)
            return new ActivityMainBinding((ScrollView)root, btnToggle, btnTest, btnOverlayPerm, btnListenPerm, btnSaveSettings, btnApplyStyle, btnApplyLrc, btnApplyCustom, editLrc, statusText, titleText, lblFont, lblSpacing, seekFont, seekSpacing, chkGlow, chkFading, chkTrans, spinnerPreset);
        // The first missing view in ID-name order is reported
        int id = btnApplyCustom == null ? R.id.btnApplyCustom : btnApplyLrc == null ? R.id.btnApplyLrc : btnApplyStyle == null ? R.id.btnApplyStyle : btnListenPerm == null ? R.id.btnListenPerm : btnOverlayPerm == null ? R.id.btnOverlayPerm : btnSaveSettings == null ? R.id.btnSaveSettings : btnTest == null ? R.id.btnTest : btnToggle == null ? R.id.btnToggle : chkFading == null ? R.id.chkFading : chkGlow == null ? R.id.chkGlow : chkTrans == null ? R.id.chkTrans : editLrc == null ? R.id.editLrc : lblFont == null ? R.id.lblFont : lblSpacing == null ? R.id.lblSpacing : seekFont == null ? R.id.seekFont : seekSpacing == null ? R.id.seekSpacing : spinnerPreset == null ? R.id.spinnerPreset : statusText == null ? R.id.statusText : R.id.titleText;
        // getResourceName turns the numeric ID into its full resource name, so the message reads
        // as a name such as the btnApplyCustom entry rather than an integer.
        throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
}
