/*
 * Tests TouchControls at the geometry given above by sending synthetic MotionEvents and checking
 * the state its listener receives. The listener copies its seven values into a shared array, so
 * each assertion sees the most recent report. The view is laid out once at construction, so
 * coordinates in each test refer to that layout.
 */
package org.velrovik.android;

import static org.junit.Assert.assertArrayEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On a 1700x1000 view at size 100%: L stick at (229.5, 760) r 118, D-pad at (586.5, 770), A at (1487.5, 840), B at (1602.5, 725). */
@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    /**
     * Holds the button mask, left stick x and y, right stick x and y, and the left and right
     * triggers, in that order.
     */
    private final float[] state = new float[7];
    private final TouchControls touch = new TouchControls(RuntimeEnvironment.getApplication(),
            (b, lx, ly, rx, ry, lt, rt) -> System.arraycopy(new float[]{b, lx, ly, rx, ry, lt, rt}, 0, state, 0, 7));

    { touch.layout(0, 0, 1700, 1000); }

    /** An event with one pointer per (x, y) pair; the action's pointer is the last one. */
    private void send(int action, float... xy) {
        // Coordinates come in x, y pairs, so n is the number of pointers; pointer ids are 0 to
        // n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // With more than one pointer, DOWN (0) and UP (1) become POINTER_DOWN (5) and POINTER_UP
        // (6), and the last pointer's index is packed into the index bits. MOVE and CANCEL stay
        // unchanged.
        int masked = n > 1 && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL
                ? action + 5 | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT : action;
        touch.onTouchEvent(MotionEvent.obtain(0, 0, masked, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void assertState(float... expected) { assertArrayEquals(expected, state, 0.01f); }

    @Test
    public void buttonsMakeTheMaskAndCancelReleasesAll() {
        // A is bit 0 and B is bit 1, so both held give 0b11.
        send(MotionEvent.ACTION_DOWN, 1487, 840);
        send(MotionEvent.ACTION_DOWN, 1487, 840, 1602, 725);      // second finger: pointer down on B
        assertState(0b11, 0, 0, 0, 0, 0, 0);
        send(MotionEvent.ACTION_UP, 1487, 840, 1602, 725);        // pointer up: B released
        assertState(0b01, 0, 0, 0, 0, 0, 0);
        send(MotionEvent.ACTION_CANCEL, 1487, 840);
        assertState(0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void stickHasADeadZoneAndIsClampedToOne() {
        send(MotionEvent.ACTION_DOWN, 229.5f, 760);
        // A 10-px push lies inside the dead zone and reports nothing.
        send(MotionEvent.ACTION_MOVE, 239.5f, 760);
        assertState(0, 0, 0, 0, 0, 0, 0);
        send(MotionEvent.ACTION_MOVE, 259.5f, 760);
        // A 30-px push reports its distance over the 118-px radius, about 0.254, with no rescaling
        // for the dead zone.
        assertState(0, 30 / 118f, 0, 0, 0, 0, 0);
        // A push of (300, 300) is clamped to unit length, giving 0.7071 on each axis. The y value
        // is positive downward.
        send(MotionEvent.ACTION_MOVE, 529.5f, 1060);
        assertState(0, 0.7071f, 0.7071f, 0, 0, 0, 0);
        send(MotionEvent.ACTION_UP, 529.5f, 1060);
        assertState(0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void dpadDiagonalSetsTwoDirections() {
        send(MotionEvent.ACTION_DOWN, 586.5f, 770);
        // Moving 50 px right and 50 px up sets bits 11 and 14.
        send(MotionEvent.ACTION_MOVE, 636.5f, 720);
        assertState(1 << 11 | 1 << 14, 0, 0, 0, 0, 0, 0);
        // Moving straight right leaves only bit 14.
        send(MotionEvent.ACTION_MOVE, 636.5f, 770);
        assertState(1 << 14, 0, 0, 0, 0, 0, 0);
    }
}
