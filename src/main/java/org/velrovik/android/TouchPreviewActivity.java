/*
 * Full-screen test screen for the touch gamepad. The TouchControls view fills the window, and its
 * listener prints the pressed button names, stick values and trigger values into a centred
 * readout. Buttons at the top cycle the size and opacity values stored in the touch_controls
 * preferences. After each change the view rereads those preferences through updateStyle, and the
 * button labels are refreshed from the same store.
 */
package org.velrovik.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public final class TouchPreviewActivity extends Activity {
    /**
     * Preset values the buttons step through. TouchControls clamps whatever value is stored to its
     * own ranges.
     */
    private static final int[] SIZES={75,100,125};
    private static final int[] OPACITIES={40,60,75,100};
    private TouchControls touch;
    private TextView readout;
    private Button sizeButton,opacityButton;

    @Override protected void onCreate(Bundle saved){
        super.onCreate(saved);
        // Immersive sticky mode hides the status and navigation bars and lays content out beneath
        // them. A swipe brings the bars back only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        FrameLayout root=new FrameLayout(this);root.setBackgroundColor(Color.rgb(14,18,28));
        LinearLayout text=new LinearLayout(this);text.setOrientation(LinearLayout.VERTICAL);text.setGravity(Gravity.CENTER);
        TextView title=new TextView(this);title.setText("RB2 • Touch controls preview");title.setTextSize(17);title.setTextColor(Color.WHITE);title.setGravity(Gravity.CENTER);text.addView(title);
        TextView hint=new TextView(this);hint.setText("Touch multiple buttons and move both sticks. This is a UI test, not the game.");hint.setTextColor(Color.rgb(178,192,208));hint.setTextSize(12);hint.setGravity(Gravity.CENTER);text.addView(hint);
        readout=new TextView(this);readout.setTextColor(Color.rgb(130,227,201));readout.setTypeface(Typeface.MONOSPACE);readout.setTextSize(14);readout.setGravity(Gravity.CENTER);text.addView(readout);
        FrameLayout.LayoutParams textLp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);textLp.leftMargin=dp(30);textLp.rightMargin=dp(30);root.addView(text,textLp);
        touch=new TouchControls(this,(b,lx,ly,rx,ry,lt,rt)->{
            // Array index equals bit position in the mask, so entry i names the control whose code
            // is i.
            StringBuilder pressed=new StringBuilder();String[] names={"A","B","X","Y","Back","Guide","Start","L3","R3","LB","RB","Up","Down","Left","Right"};
            for(int i=0;i<names.length;i++)if((b&(1<<i))!=0){if(pressed.length()>0)pressed.append(" + ");pressed.append(names[i]);}
            // Locale.US keeps a period as the decimal separator whatever the device locale. Each
            // value shows two decimals.
            readout.setText(String.format(Locale.US,"Buttons: %s\nL (%.2f, %.2f)   R (%.2f, %.2f)\nLT %.2f   RT %.2f",pressed.length()>0?pressed.toString():"none",lx,ly,rx,ry,lt,rt));
        });root.addView(touch,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout controls=new LinearLayout(this);controls.setOrientation(LinearLayout.HORIZONTAL);controls.setGravity(Gravity.CENTER);controls.setPadding(dp(8),0,dp(8),0);
        // The size and opacity labels start empty and are filled in by updateLabels.
        Button close=small("Close",v->finish());sizeButton=small("",v->cycle("size",SIZES));opacityButton=small("",v->cycle("opacity",OPACITIES));
        controls.addView(close);controls.addView(sizeButton);controls.addView(opacityButton);
        root.addView(controls,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.CENTER_HORIZONTAL));
        setContentView(root);updateLabels();
    }

    private Button small(String label,View.OnClickListener listener){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextSize(12);b.setOnClickListener(listener);return b;}
    /**
     * Finds the stored value in the list and moves to the next one, wrapping around. Size 125 sits
     * at index 2, so (2+1)%3 picks 75. A stored value not in the list restarts at the first entry.
     * The defaults match those in TouchControls.
     */
    private void cycle(String key,int[] values){
        int def=key.equals("size")?100:75;int current=getSharedPreferences("touch_controls",MODE_PRIVATE).getInt(key,def);int next=values[0];
        for(int i=0;i<values.length;i++)if(values[i]==current){next=values[(i+1)%values.length];break;}
        // Inputs are released before the change, so no button stays reported as held across a
        // relayout. apply updates the in-memory preferences at once, so updateStyle already reads
        // the new value.
        touch.releaseAll();getSharedPreferences("touch_controls",MODE_PRIVATE).edit().putInt(key,next).apply();touch.updateStyle();updateLabels();
    }
    private void updateLabels(){SharedPreferences p=getSharedPreferences("touch_controls",MODE_PRIVATE);sizeButton.setText("Size "+p.getInt("size",100)+"%");opacityButton.setText("Opacity "+p.getInt("opacity",75)+"%");}
    /**
     * Converts density-independent pixels to pixels with rounding: 30 dp at density 2.625 gives
     * 78.75, rounded to 79 px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Releases held controls when the screen loses the foreground, so the readout shows everything
     * released instead of the last touch.
     */
    @Override protected void onPause(){if(touch!=null)touch.releaseAll();super.onPause();}
}
