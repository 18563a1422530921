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

/**
 * This binds the activity_main layout, whose root is a ScrollView. It holds the nineteen child
 * views found by ID.
 */
public final class ActivityMainBinding implements ViewBinding {
    private final ScrollView rootView;
    public final Button btnToggle, btnTest, btnOverlayPerm, btnListenPerm;
    public final Button btnSaveSettings, btnApplyStyle, btnApplyLrc, btnApplyCustom;
    public final EditText editLrc;
    public final TextView statusText, titleText, lblFont, lblSpacing;
    public final SeekBar seekFont, seekSpacing;
    public final CheckBox chkGlow, chkFading, chkTrans;
    public final Spinner spinnerPreset;

    /**
     * Only bind calls this, and only after every view passed its null check, so each public field
     * is non-null for the binding's lifetime.
     */
    private ActivityMainBinding(ScrollView r, Button bt, Button btTest, Button bOverP, Button bLisP,
            Button bSave, Button bApplyStyle, Button bApplyLrc, Button bApplyCustom,
            EditText editLrc, TextView statusText, TextView titleText, TextView lblFont, TextView lblSpacing,
            SeekBar seekFont, SeekBar seekSpacing, CheckBox chkGlow, CheckBox chkFading, CheckBox chkTrans,
            Spinner spinnerPreset) {
        this.rootView = r;
        this.btnToggle = bt; this.btnTest = btTest;
        this.btnOverlayPerm = bOverP; this.btnListenPerm = bLisP;
        this.btnSaveSettings = bSave; this.btnApplyStyle = bApplyStyle;
        this.btnApplyLrc = bApplyLrc; this.btnApplyCustom = bApplyCustom;
        this.editLrc = editLrc;
        this.statusText = statusText; this.titleText = titleText;
        this.lblFont = lblFont; this.lblSpacing = lblSpacing;
        this.seekFont = seekFont; this.seekSpacing = seekSpacing;
        this.chkGlow = chkGlow; this.chkFading = chkFading; this.chkTrans = chkTrans;
        this.spinnerPreset = spinnerPreset;
    }

    @Override public ScrollView getRoot() { return rootView; }

    /**
     * With no parent, the root's layout params are not resolved against any container, and the
     * view is not attached anywhere.
     */
    public static ActivityMainBinding inflate(LayoutInflater i) { return inflate(i, null, false); }
    public static ActivityMainBinding inflate(LayoutInflater i, ViewGroup p, boolean a) {
        // The layout is always inflated unattached and then added by hand when a is true, so a
        // true a with a null parent throws a NullPointerException here.
        View v = i.inflate(R.layout.activity_main, p, false);
        if (a) p.addView(v);
        return bind(v);
    }
    public static ActivityMainBinding bind(View v) {
        // This is only assigned on the failure path, to pick which missing ID to report.
        int id;
        Button bt = ViewBindings.findChildViewById(v, R.id.btnToggle);
        Button btTest = ViewBindings.findChildViewById(v, R.id.btnTest);
        Button bOverP = ViewBindings.findChildViewById(v, R.id.btnOverlayPerm);
        Button bLisP = ViewBindings.findChildViewById(v, R.id.btnListenPerm);
        Button bSave = ViewBindings.findChildViewById(v, R.id.btnSaveSettings);
        Button bApplyStyle = ViewBindings.findChildViewById(v, R.id.btnApplyStyle);
        Button bApplyLrc = ViewBindings.findChildViewById(v, R.id.btnApplyLrc);
        Button bApplyCustom = ViewBindings.findChildViewById(v, R.id.btnApplyCustom);
        EditText editLrc = ViewBindings.findChildViewById(v, R.id.editLrc);
        TextView statusText = ViewBindings.findChildViewById(v, R.id.statusText);
        TextView titleText = ViewBindings.findChildViewById(v, R.id.titleText);
        TextView lblFont = ViewBindings.findChildViewById(v, R.id.lblFont);
        TextView lblSpacing = ViewBindings.findChildViewById(v, R.id.lblSpacing);
        SeekBar seekFont = ViewBindings.findChildViewById(v, R.id.seekFont);
        SeekBar seekSpacing = ViewBindings.findChildViewById(v, R.id.seekSpacing);
        CheckBox chkGlow = ViewBindings.findChildViewById(v, R.id.chkGlow);
        CheckBox chkFading = ViewBindings.findChildViewById(v, R.id.chkFading);
        CheckBox chkTrans = ViewBindings.findChildViewById(v, R.id.chkTrans);
        Spinner spinnerPreset = ViewBindings.findChildViewById(v, R.id.spinnerPreset);
        // All nineteen views must be present, or no binding is built at all. The root itself must
        // be a ScrollView, or the cast below throws ClassCastException.
        if (bt != null && btTest != null && bOverP != null && bLisP != null && bSave != null && bApplyStyle != null && bApplyLrc != null && bApplyCustom != null && editLrc != null && statusText != null && titleText != null && lblFont != null && lblSpacing != null && seekFont != null && seekSpacing != null && chkGlow != null && chkFading != null && chkTrans != null && spinnerPreset != null)
            return new ActivityMainBinding((ScrollView)v, bt, btTest, bOverP, bLisP, bSave, bApplyStyle, bApplyLrc, bApplyCustom, editLrc, statusText, titleText, lblFont, lblSpacing, seekFont, seekSpacing, chkGlow, chkFading, chkTrans, spinnerPreset);
        String m = "Missing required view with ID: ";
        // The first missing view in ID-name order is reported
        id = bApplyCustom == null ? R.id.btnApplyCustom : bApplyLrc == null ? R.id.btnApplyLrc : bApplyStyle == null ? R.id.btnApplyStyle : bLisP == null ? R.id.btnListenPerm : bOverP == null ? R.id.btnOverlayPerm : bSave == null ? R.id.btnSaveSettings : btTest == null ? R.id.btnTest : bt == null ? R.id.btnToggle : chkFading == null ? R.id.chkFading : chkGlow == null ? R.id.chkGlow : chkTrans == null ? R.id.chkTrans : editLrc == null ? R.id.editLrc : lblFont == null ? R.id.lblFont : lblSpacing == null ? R.id.lblSpacing : seekFont == null ? R.id.seekFont : seekSpacing == null ? R.id.seekSpacing : spinnerPreset == null ? R.id.spinnerPreset : statusText == null ? R.id.statusText : R.id.titleText;
        // A missing view surfaces as a NullPointerException carrying the resource name, not a null
        // field. Callers never receive a partly filled binding.
        throw new NullPointerException(m + v.getResources().getResourceName(id));
    }
}
