/*
 * Draws an on-screen gamepad and turns multitouch input into a button bitmask, two stick vectors
 * and two trigger values. layoutControls places every Control from the view size and the stored
 * size percent. onTouchEvent binds each new pointer to the control hit picks and tracks where that
 * pointer moves. publish rebuilds the whole state from the tracked fingers, sends it to the
 * Listener and invalidates, so onDraw can highlight the active controls. Every relayout drops all
 * fingers, because they hold references to the discarded controls.
 */
package org.velrovik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

final class TouchControls extends View {
    /**
     * Bit n of buttons is set while the control with code n is held. Stick axes lie in [-1,1],
     * with positive y pointing down the screen, and the triggers are only ever 0 or 1.
     */
    interface Listener { void onState(int buttons, float lx, float ly, float rx, float ry, float lt, float rt); }
    /**
     * Non-negative codes double as bit positions in the published mask, so they must stay distinct
     * and below 32.
     */
    private static final int A=0,B=1,X=2,Y=3,BACK=4,START=6,L3=7,R3=8,LB=9,RB=10,UP=11,DOWN=12,LEFT=13,RIGHT=14;
    /**
     * Negative codes never set a bit of their own: sticks and triggers publish analog fields, and
     * the d-pad sets the UP/DOWN/LEFT/RIGHT bits.
     */
    private static final int L_STICK=-1,R_STICK=-2,DPAD=-3,LT=-4,RT=-5;
    private static final float DEADZONE=0.12f;
    private static final Typeface LABEL_FACE=Typeface.create(Typeface.DEFAULT,Typeface.BOLD);
    private final Listener listener; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Control> controls=new ArrayList<>();
    /**
     * Keyed by pointer id. Each Finger keeps the control it first landed on, even after it slides
     * off that control.
     */
    private final SparseArray<Finger> fingers=new SparseArray<>();
    /**
     * Copy of the last published state, which onDraw reads through active to highlight controls.
     */
    private int pressed; private float lx,ly,rx,ry,lt,rt;
    private int opacityPercent=75, sizePercent=100;

    TouchControls(Context context, Listener listener){ super(context); this.listener=listener; setFocusable(false); setWillNotDraw(false); updateStyle(); }

    /**
     * Reads the touch_controls preferences and clamps opacity to 30–100 and size to 75–125. Only a
     * size change rebuilds the layout, which also releases every held control. Opacity only
     * affects drawing, so a repaint is enough.
     */
    void updateStyle(){
        SharedPreferences prefs=getContext().getSharedPreferences("touch_controls",Context.MODE_PRIVATE);
        int opacity=prefs.getInt("opacity",75);
        int size=prefs.getInt("size",100);
        opacity=Math.max(30,Math.min(100,opacity));
        size=Math.max(75,Math.min(125,size));
        boolean sizeChanged=size!=sizePercent;
        opacityPercent=opacity;
        sizePercent=size;
        if(sizeChanged) layoutControls(getWidth(),getHeight());
        invalidate();
    }

    /**
     * Scales a design alpha by the opacity setting: 234 at 75% gives round(175.5) = 176.
     */
    private int alpha(int baseAlpha){ return Math.round(baseAlpha * opacityPercent / 100.0F); }

    private void add(int code,String label,float x,float y,float radius){controls.add(new Control(code,label,x,y,radius));}

    @Override protected void onSizeChanged(int w,int h,int oldw,int oldh){ super.onSizeChanged(w,h,oldw,oldh); layoutControls(w,h); }

    private void layoutControls(int w,int h){
        // Fingers reference the old Control objects, so they are released before the list is
        // cleared. Before the first measure the view is 0×0 and has no controls, so touches hit
        // nothing until onSizeChanged runs.
        releaseAll(); controls.clear(); if(w<=0||h<=0)return;
        float s=sizePercent/100.0f;
        // unit fits the layout to whichever is tighter, the height or width/1.7. On 1920×1080 at
        // 100%, width/1.7 ≈ 1129, so unit = 1080, stickR ≈ 127 and faceR ≈ 124.
        float unit=Math.min(h,w/1.7f)*s;float stickR=unit*.118f,faceR=unit*.115f,small=unit*.042f;
        float leftStickY=h*.76f,rightStickY=leftStickY;
        add(L_STICK,"L",w*.135f,leftStickY,stickR); add(DPAD,"+",w*.345f,h*.770f,faceR);
        add(R_STICK,"R",w*.655f,rightStickY,stickR);
        // The face buttons sit faceR away from the cluster centre in the four directions, each
        // with radius unit*0.057.
        float cx=w*.875f,cy=h*.725f,d=faceR,ar=unit*.057f;
        add(A,"A",cx,cy+d,ar);add(B,"B",cx+d,cy,ar);add(X,"X",cx-d,cy,ar);add(Y,"Y",cx,cy-d,ar);
        add(LT,"LT",w*.115f,h*.180f,unit*.055f);add(LB,"LB",w*.115f,h*.320f,unit*.055f);
        add(RT,"RT",w*.885f,h*.180f,unit*.055f);add(RB,"RB",w*.885f,h*.320f,unit*.055f);
        add(BACK,"Back",w*.445f,h*.180f,small);add(START,"Start",w*.555f,h*.180f,small);
        add(L3,"L3",w*.120f,h*.510f,unit*.044f);add(R3,"R3",w*.880f,h*.510f,unit*.044f);
    }

    /**
     * Scores each control as a normalized ellipse distance: 1.28× the radius both ways for round
     * controls, wider and flatter for pills. Returns the lowest-scoring control with a score of at
     * most 1, or null. A touch 0.64 radii right of a round control scores (0.64/1.28)² = 0.25.
     */
    private Control hit(float x,float y){
        Control best=null;float bestScore=Float.POSITIVE_INFINITY;
        for(Control c:controls){
            float dx=x-c.x,dy=y-c.y;
            boolean pill=isPill(c.code);
            float maxX=c.radius*(pill?1.65f:1.28f),maxY=c.radius*(pill?.94f:1.28f);
            float score=(dx*dx)/(maxX*maxX)+(dy*dy)/(maxY*maxY);
            if(score<=1&&score<bestScore){best=c;bestScore=score;}
        }
        return best;
    }

    @Override public boolean onTouchEvent(MotionEvent e){
        int action=e.getActionMasked(); if(action==MotionEvent.ACTION_CANCEL){releaseAll();return true;}
        if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN){
            // Only the pointer that just went down is hit-tested. A pointer that lands on empty
            // space is never tracked, and no later move rebinds a pointer to another control.
            int i=e.getActionIndex();Control c=hit(e.getX(i),e.getY(i)); if(c!=null)fingers.put(e.getPointerId(i),new Finger(c,e.getX(i),e.getY(i)));
        }
        // One event carries every pointer, so each tracked finger is refreshed, including the one
        // just added or about to be removed.
        for(int i=0;i<e.getPointerCount();i++){Finger f=fingers.get(e.getPointerId(i));if(f!=null){f.x=e.getX(i);f.y=e.getY(i);}}
        if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP)fingers.remove(e.getPointerId(e.getActionIndex()));
        // Consumes every event, even one that hit no control, so the rest of the gesture keeps
        // arriving here.
        publish(); return true;
    }

    /**
     * Normalizes an offset by a radius, clamps it to [-1,1] and zeroes values inside the dead
     * zone. On a 127 px stick, 30 px gives 0.24, while 10 px gives 0.08 and becomes 0.
     */
    private static float axis(float v,float r){float n=Math.max(-1,Math.min(1,v/r));return Math.abs(n)<DEADZONE?0:n;}
    /**
     * Recomputes the whole state from scratch on each call, so a lifted finger simply stops
     * contributing.
     */
    private void publish(){
        int b=0;float nlx=0,nly=0,nrx=0,nry=0,nlt=0,nrt=0;boolean leftStick=false,rightStick=false;
        // SparseArray iterates in ascending pointer id, so when two fingers share a stick the
        // lowest id drives it. A stick vector longer than 1 is scaled back onto the unit circle,
        // so (1,1) becomes (0.71,0.71). The d-pad normalizes by 0.7 of its radius and needs more
        // than 0.28 per axis. An offset of 0.3 radius to the right gives 0.43 and sets RIGHT, and
        // a diagonal can set two bits.
        for(int i=0;i<fingers.size();i++){
            Finger f=fingers.valueAt(i); Control c=f.control;
            if(c.code>=0)b|=1<<c.code;
            else if(c.code==LT)nlt=1; else if(c.code==RT)nrt=1;
            else if(c.code==L_STICK&&!leftStick){leftStick=true;nlx=axis(f.x-c.x,c.radius);nly=axis(f.y-c.y,c.radius);float m=(float)Math.hypot(nlx,nly);if(m>1){nlx/=m;nly/=m;}}
            else if(c.code==R_STICK&&!rightStick){rightStick=true;nrx=axis(f.x-c.x,c.radius);nry=axis(f.y-c.y,c.radius);float m=(float)Math.hypot(nrx,nry);if(m>1){nrx/=m;nry/=m;}}
            else if(c.code==DPAD){float dx=axis(f.x-c.x,c.radius*.70f),dy=axis(f.y-c.y,c.radius*.70f);float dz=.28f;if(dx<-dz)b|=1<<LEFT;if(dx>dz)b|=1<<RIGHT;if(dy<-dz)b|=1<<UP;if(dy>dz)b|=1<<DOWN;}
        }
        pressed=b; lx=nlx;ly=nly;rx=nrx;ry=nry;lt=nlt;rt=nrt; listener.onState(b,lx,ly,rx,ry,lt,rt); invalidate();
    }
    /**
     * Also publishes, so the listener receives no buttons held and every axis at zero.
     */
    void releaseAll(){fingers.clear();publish();}

    private boolean active(Control c){
        if(c.code>=0)return(pressed&(1<<c.code))!=0;
        if(c.code==LT)return lt>0; if(c.code==RT)return rt>0;
        if(c.code==L_STICK)return lx!=0||ly!=0; if(c.code==R_STICK)return rx!=0||ry!=0;
        // Any remaining negative code is the d-pad, which is active while any direction bit is
        // set.
        return(pressed&((1<<UP)|(1<<DOWN)|(1<<LEFT)|(1<<RIGHT)))!=0;
    }

    private void fill(int rgb,int baseAlpha){paint.setStyle(Paint.Style.FILL);paint.setColor(Color.argb(alpha(baseAlpha),Color.red(rgb),Color.green(rgb),Color.blue(rgb)));}
    private void outline(int baseAlpha,float w){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(w);paint.setColor(Color.argb(alpha(baseAlpha),239,246,255));}

    /**
     * Ascent is negative, so shifting the baseline by -(ascent+descent)/2 centres the glyphs
     * vertically on y.
     */
    private void label(Canvas canvas,String text,float x,float y,float size,int rgb,int baseAlpha){fill(rgb,baseAlpha);paint.setTextAlign(Paint.Align.CENTER);paint.setTypeface(LABEL_FACE);paint.setTextSize(size);Paint.FontMetrics f=paint.getFontMetrics();canvas.drawText(text,x,y-(f.ascent+f.descent)/2,paint);}

    private void drawRoundControl(Canvas d,Control c,boolean on){
        float r=c.radius;fill(0x101923,on?119:53);d.drawCircle(c.x,c.y,r,paint);outline(on?234:170,Math.max(1.4f,r*.032f));d.drawCircle(c.x,c.y,r,paint);
        if(c.code==L_STICK||c.code==R_STICK){
            // The knob moves 0.55 radius per unit of stick value and carries the stick's label
            // with it.
            float ox=(c.code==L_STICK?lx:rx)*r*.55f,oy=(c.code==L_STICK?ly:ry)*r*.55f;fill(0xB0BCC8,on?145:75);d.drawCircle(c.x+ox,c.y+oy,r*.51f,paint);outline(on?231:130,Math.max(1.1f,r*.021f));d.drawCircle(c.x+ox,c.y+oy,r*.51f,paint);
            label(d,c.label,c.x+ox,c.y+oy,r*.32f,0xffffff,165);
        } else if(c.code==DPAD){drawDpad(d,c);} else {
            int rgb=c.code==A?0x93E6A6:c.code==B?0xF6A19B:c.code==X?0x94C7F2:c.code==Y?0xF8D58B:0xffffff;label(d,c.label,c.x,c.y,r*(c.code==L3||c.code==R3?.58f:.88f),rgb,on?255:230);
        }
    }

    private void drawDpad(Canvas d,Control c){
        // Each direction is a rounded square with side arm*0.94, about 0.39 radius, centred 0.48
        // radius from the d-pad centre and lit from its own bit in pressed.
        float arm=c.radius*.42f;int[] dirs={UP,DOWN,LEFT,RIGHT};float[] dx={0,0,-1,1};float[] dy={-1,1,0,0};
        for(int i=0;i<4;i++){boolean on=(pressed&(1<<dirs[i]))!=0;float x=c.x+dx[i]*c.radius*.48f,y=c.y+dy[i]*c.radius*.48f;RectF rect=new RectF(x-arm*.47f,y-arm*.47f,x+arm*.47f,y+arm*.47f);fill(0xD5E1ED,on?110:19);d.drawRoundRect(rect,arm*.22f,arm*.22f,paint);outline(on?232:171,Math.max(1.2f,arm*.055f));d.drawRoundRect(rect,arm*.22f,arm*.22f,paint);}
    }

    private void drawPill(Canvas d,Control c,boolean on){
        // Back and Start get a narrower, shorter pill with smaller text than the trigger and
        // bumper pills.
        float w=c.radius*((c.code==START||c.code==BACK)?2.70f:3.0f),h=c.radius*((c.code==START||c.code==BACK)?1.28f:1.35f),r=c.radius*.26f;
        RectF rect=new RectF(c.x-w/2,c.y-h/2,c.x+w/2,c.y+h/2);fill(0x0C1722,on?133:52);d.drawRoundRect(rect,r,r,paint);outline(on?238:171,Math.max(1.4f,c.radius*.038f));d.drawRoundRect(rect,r,r,paint);label(d,c.label,c.x,c.y,c.radius*((c.code==START||c.code==BACK)?.45f:.71f),0xffffff,on?255:214);
    }

    /**
     * isPill picks both the drawn shape here and the touch ellipse in hit.
     */
    @Override protected void onDraw(Canvas d){super.onDraw(d);for(Control c:controls){boolean on=active(c);if(isPill(c.code))drawPill(d,c,on);else drawRoundControl(d,c,on);}}
    private static boolean isPill(int c){return c==LT||c==RT||c==LB||c==RB||c==BACK||c==START;}
    private static final class Control{final int code;final String label;final float x,y,radius;Control(int c,String l,float x,float y,float r){code=c;label=l;this.x=x;this.y=y;radius=r;}}
    private static final class Finger{final Control control;float x,y;Finger(Control c,float x,float y){control=c;this.x=x;this.y=y;}}
}
