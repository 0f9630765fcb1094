/*
 * Static Android helpers. They copy text to the clipboard, keep one shared please-wait progress
 * dialog, locate views and hit-test the view tree by screen position, and look up resource ids by
 * reflection. They also provide drag and drop between text spans. DragMovementMethod is installed
 * as a TextView's movement method: it reads touch events, finds DragSpannable spans under the
 * finger through the text layout, and calls their OnDragListener and OnDropListener. To find the
 * TextView under a raw touch point while dragging, it relies on getViewScreenPosition and
 * findViewByPosition. Drag state lives in static fields, so one drag is tracked at a time across
 * all views, and cancel resets it.
 */
package com.draritix.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draritix.jlptpractice.R;

import java.lang.reflect.Field;

public class AndroidUtils
{
    
    // **** Private Static Properties ********************************************
    
    private static ProgressDialog pleaseWaitDialog = null;
    
    
    // **** Public Static Methods ************************************************

    public static void copyToClipboard(Activity activity, String text) {
        // The text-package ClipboardManager stores the string as plain clipboard text.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }
    
    public static void showPleaseWaitDialog(Context context) {
        // Dismissing first keeps at most one visible dialog referenced by the field.
        dismissPleaseWaitDialog();
        // Uses R.string.loading as the title and R.string.pleasewait as the message. It is
        // indeterminate and not cancelable, so the user cannot close it and
        // dismissPleaseWaitDialog must be called.
        pleaseWaitDialog = ProgressDialog.show(
                context, 
                context.getResources().getText(R.string.loading).toString(), 
                context.getResources().getText(R.string.pleasewait),
                true, 
                false
                );
    }
    
    public static void dismissPleaseWaitDialog() {
        // The field is not cleared after dismissing; a later call sees isShowing false and does
        // nothing. An IllegalArgumentException from dismiss is logged rather than propagated.
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            try {
                pleaseWaitDialog.dismiss();
            }
            catch (IllegalArgumentException e) {
                Log.e("JLPTPractice", e.toString());
            }
            
        }
    }
    
    /**
     * Get the position of a view
     * @param baseView
     * @param xy
     */
    public static void getViewScreenPosition(View baseView, int[] xy) {
        // Adds each view's left and top, minus its own scroll offset, while walking up through the
        // parents. With a view at left 10 inside a parent at left 20 scrolled by 5, x is 10 + 20 -
        // 5 = 25. The result is measured from the top of the hierarchy.
        View v = baseView;
        int x = 0;
        int y = 0;
        
        while (v != null) {
             x+=(v.getLeft() - v.getScrollX()); 
             y+=(v.getTop() - v.getScrollY()); 
             try {
                 // The walk ends when the parent is null, or when it is not a View and the cast
                 // fails.
                 v=(View)v.getParent();  
             } catch(ClassCastException e) {
                 v = null;
             }
        }
        // The caller's array needs at least two entries; x goes to index 0 and y to index 1.
        xy[0]=x; 
        xy[1]=y; 
    }
    
    /**
     * Serach and return the most-specific view at specified screen location
     * @param baseView
     * @param x
     * @param y
     */
    public static View findViewByPosition(View baseView, int x, int y) {
        // When baseView is the root, only the bounds check decides between returning it and null.
        // Otherwise the whole tree is searched from the root, not just inside baseView, with
        // coordinates in the same space as getViewScreenPosition.
        View root = baseView.getRootView();
        if (baseView == root) {
            // Edges are inclusive, so a point exactly on the right or bottom edge still counts as
            // inside.
            if (baseView.getTop()>y || baseView.getBottom()<y || baseView.getLeft() > x || baseView.getRight() < x)
                baseView = null; 
        } else {
            baseView = _findViewByPosition(root, x, y, root.getLeft(), root.getTop()); 
        }
        return baseView;
    }
    
    /**
     * Depth-first hit test, where the offsets are the parent's accumulated top-left position. It
     * returns null when the point lies outside v. Otherwise it returns the first child subtree
     * that contains the point, or v itself when no child does.
     */
    private static View _findViewByPosition(View v, int x, int y, int offsetX, int offsetY) {
        View view = v;
       // A view that is not a ViewGroup is returned itself
       try {

                // Applies the same left or top minus scroll rule as getViewScreenPosition, so both
                // functions agree on positions.
                int top = v.getTop() + offsetY - v.getScrollY();
                int left = v.getLeft() + offsetX - v.getScrollX();
                if (top > y || v.getBottom() + offsetY - v.getScrollY() < y || left > x || v.getRight() + offsetX - v.getScrollX()  < x) return null;
                
                ViewGroup vg = (ViewGroup)v;
                
                // Search in children
                View res = null;
                // Children are tried in index order and the first hit wins, so among overlapping
                // children the lower index is returned.
                for (int cnt = 0;cnt < vg.getChildCount();cnt++) {
                    res = _findViewByPosition(vg.getChildAt(cnt), x, y, left, top);
                    if (res != null) {
                        return res;
                    }
                }
            
       } catch(ClassCastException e) {
            
       }
       return view;
    }

    /**
     * Finds and returns the id for a given resource name.
     * 
     * @param context
     *            The current context.
     * @param varName
     *            The resource name.
     * @param resClass
     *            The type of class the function should look for the resource.
     * @return The resource id for the given resource, -1 if not found.
     */
    public static int getResourceId(Context context, String varName, Class<?> resClass)
    {
        // Returns -1 on any failure, such as a missing field, an inaccessible field or a field
        // that is not an int.
        int id = -1;

        try {
            Field field;
            field = resClass.getDeclaredField(varName);
            // Reads the field's int value; for a static field, such as those of an R class, the
            // object argument is ignored.
            id = field.getInt(field);
        }
        catch (Exception e) {
        }

        return id;
    }

    
    // **** Public Static CLasses ************************************************
    
    /**
     * Listener for object dropped event
     */
    static public interface OnDropListener
    {
        /**
         * Event fired when an object dragged enters the drop area
         * @param data Dragged data
         * @param view TextView
         * @param span DragSpannable enterted
         * @param event Movement event descriptor
         * @return true if TextView can accept dragged data; otherwise false
         */
        boolean onDragEnter(Object data, View view, AndroidUtils.DragSpannable span, MotionEvent event);
        /**
         * Event fired when an object dragged leaves the drop area
         * @param view TextView
         * @param event Movement event descriptor
         */
        void onDragLeave(View view, MotionEvent event);
        /**
         * Event fired when an object dragged is dropped
         * @param data Dragged data
         * @param view TextView
         * @param span DragSpannable enterted
         * @param event Movement event descriptor
         */
        void onDrop(Object data, View view, AndroidUtils.DragSpannable span, MotionEvent event);
    }
    
    /**
     * Listener for object being draged event
     */
    static public interface OnDragListener
    {
        /**
         * Event fired when an object dragged is started
         * @param view TextView
         * @param span Spannable text of the view
         * @param dragSpan DragSpannable enterted
         * @param event Movement event descriptor
         */
        boolean onDragStart(View view, Spannable span, DragSpannable dragSpan, MotionEvent event);
        /**
         * Event fired when an object dragged is in motion
         * @param view TextView
         * @param span Spannable text of the view
         * @param dragSpan DragSpannable enterted
         * @param event Movement event descriptor        
         */
        boolean onDrag(View view, Spannable span, DragSpannable dragSpan, MotionEvent event);
        /**
         * Event fired when an object dragged is ended
         * @param view TextView
         * @param span Spannable text of the view
         * @param dragSpan DragSpannable enterted
         * @param event Movement event descriptor
         */
        void onDragEnd(View view, Spannable span, DragSpannable dragSpan, MotionEvent event);
    }
    
    /**
     * Marker object placed in a Spannable and found there through getSpans with this class. It
     * carries a payload for drops. A drag listener makes it a drag source, and a drop listener
     * makes it a drop target.
     */
    static public class DragSpannable
    {
        private Object data;
        private AndroidUtils.OnDropListener onDrop;
        private AndroidUtils.OnDragListener onDrag;
        
        /**
         * Created without listeners, the span is neither a drag source nor a drop target until a
         * setter supplies one.
         */
        public DragSpannable(Object data) {
            super();
            this.setData(data);
            this.onDrop = null;
            this.onDrag = null;
        }
        
        public DragSpannable(Object data, AndroidUtils.OnDragListener dragListener, AndroidUtils.OnDropListener dropListener) {
            super();
            this.setData(data);
            this.onDrop = dropListener;
            this.onDrag = dragListener;
        }
        
        public void setData(Object data)
        {
            this.data = data;
        }
        
        public Object getData()
        {
            return this.data;
        }
        
        public void setOnDrop(AndroidUtils.OnDropListener onDrop)
        {
            this.onDrop = onDrop;
        }
        
        public AndroidUtils.OnDropListener getOnDrop()
        {
            return this.onDrop;
        }
        
        public void setOnDrag(AndroidUtils.OnDragListener onDrag)
        {
            this.onDrag = onDrag;
        }
        
        public AndroidUtils.OnDragListener getOnDrag()
        {
            return this.onDrag;
        }
    }
    

    /**
     * Handles touch only. Key, trackball, focus and generic motion callbacks do nothing or return
     * false, so the TextView keeps its normal behaviour for them.
     */
    static public class DragMovementMethod implements MovementMethod {
        
        public boolean canSelectArbitrarily() {
            return false;
        }

        public void initialize(TextView widget, Spannable text) {
        }

        public boolean onKeyDown(TextView widget, Spannable text, int keyCode, KeyEvent event) {
            return false;
        }

        public boolean onKeyOther(TextView widget, Spannable text, KeyEvent event) {
            return false;
        }

        public boolean onKeyUp(TextView widget, Spannable text, int keyCode, KeyEvent event) {
            return false;
        }

        public void onTakeFocus(TextView widget, Spannable text, int direction) {
        }

        /**
         * These fields are static, so they are shared by every instance and every TextView using
         * this method. The sequence is: a down event sets preparingDrag, the first move starts or
         * cancels the drag, later moves track the drop target, and the up event finishes.
         */
        private static boolean dragging = false;
        private static boolean preparingDrag = false; 
        /**
         * Payload handed to drop listeners. It is taken from the starting span only when
         * setDragData has not already supplied one.
         */
        private static Object dragData = null;
        private static View dragView = null;
        private static Spannable span = null;
        private static DragSpannable dragSpan = null;
        private static boolean canDrop = false;
        /**
         * The drop target currently entered and its view, kept so that onDragLeave reaches the
         * same span when the pointer moves away.
         */
        private static DragSpannable lastDragSpannable = null;
        private static View lastView = null;

        public boolean onTouchEvent(TextView tv, Spannable s, MotionEvent e) {
            // A down event only records the view and text; whether a drag starts is decided on the
            // first move.
            if (!dragging && !preparingDrag && e.getAction() == MotionEvent.ACTION_DOWN) {
                preparingDrag =  true;
                dragView = tv;
                span = s;
            } else if (preparingDrag && e.getAction() == MotionEvent.ACTION_MOVE) {
                Layout layout = tv.getLayout();
                int[] xy = { 0, 0 };
                AndroidUtils.getViewScreenPosition(tv, xy);
                // Converts the raw screen point into layout coordinates, inside the padding, to find
                // the touched character.
                int line = layout.getLineForVertical(Math.round(e.getRawY()) - xy[1] - tv.getTotalPaddingTop());
                int charIndex = layout.getOffsetForHorizontal(line, Math.round(e.getRawX()) - xy[0] - tv.getTotalPaddingLeft());
                
                boolean ok = false;
                // A zero-length range returns the spans covering the touched offset. The first
                // span whose onDragStart returns true becomes dragSpan, and spans that refuse are
                // skipped.
                DragSpannable[] ds = span.getSpans(charIndex, charIndex, DragSpannable.class);
                for (int i = 0; i < ds.length; i++) {
                    if (ds[i].onDrag != null) {
                        Object tempDragData = ds[i].getData();
                        ok = ds[i].onDrag.onDragStart(dragView, span, ds[i], e);
                        if (ok) {
                            dragSpan = ds[i];
                            // A payload set earlier through setDragData is kept, not replaced by
                            // the span's data.
                            if (dragData == null) dragData = tempDragData;
                            break;
                        }
                    }
                }
                
                if (ok) {
                    dragging = true;
                    preparingDrag = false;
                    return true;
                } else {
                    // No span accepted the drag, so the state is cleared and false leaves the
                    // event unconsumed.
                    cancel();
                    return false;
                }
            } else if (dragging && e.getAction() == MotionEvent.ACTION_MOVE) {
                // Find view where the user is dragging above
                Spannable ss = null;
                float x = e.getRawX();
                float y = e.getRawY();
                // The hit test starts from dragView's root, so the drop target can be any TextView
                // in the same hierarchy, dragView included.
                View v = AndroidUtils.findViewByPosition(dragView, Math.round(x), Math.round(y));
                TextView textView = null;
                try {
                    // A view that is not a TextView, or text that is not Spannable, makes a cast
                    // fail, which is handled as no drop target.
                    textView = ((TextView)v);
                    // Outside every view nothing is found and nothing can be dropped.
                    ss = (v == null) ? null : (Spannable)textView.getText();
                } catch(ClassCastException ex) {
                    ss = null;
                }
                
                if (ss != null) {
                    int[] xy = { 0, 0 };
                    AndroidUtils.getViewScreenPosition(v, xy);
                    // A pointer over the view's padding counts as outside the drop area even
                    // though it lies inside the view.
                    if ((x < xy[0] + v.getPaddingLeft()) ||
                        (x > xy[0] + v.getWidth() - v.getPaddingRight()) ||
                        (y < xy[1] + v.getPaddingTop()) || 
                        (y > xy[1] + v.getHeight() - v.getPaddingBottom())) {
                        // out of drop area
                        if (lastDragSpannable != null && lastDragSpannable.onDrop != null) {
                            lastDragSpannable.onDrop.onDragLeave(lastView, e);
                            lastDragSpannable = null;
                            lastView = null;
                            canDrop = false;
                        }
                    } else {
                        Layout layout = textView.getLayout();
                        // Raw coordinates are converted to a character offset here the same way as
                        // at drag start.
                        int line = layout.getLineForVertical(Math.round(y) - xy[1] - textView.getTotalPaddingTop());
                        int charIndex = layout.getOffsetForHorizontal(line, Math.round(x) - xy[0] - textView.getTotalPaddingLeft());
                        
                        DragSpannable[] ds = ss.getSpans(charIndex, charIndex, DragSpannable.class);
                        
                        // When no span lies under the pointer, the current target receives
                        // onDragLeave.
                        if (ds.length == 0 && lastDragSpannable != null && lastDragSpannable.onDrop != null) {
                            lastDragSpannable.onDrop.onDragLeave(lastView, e);
                            lastDragSpannable = null;
                            lastView = null;
                            canDrop = false;
                        }
                        
                        // Each span with a drop listener that is not already the target causes a
                        // leave on the old target and then an enter offer. The first span that
                        // accepts becomes the target and ends the loop, while a refusal sets
                        // canDrop false and the loop goes on. A span equal to the current target
                        // changes nothing, and a span without a drop listener makes the current
                        // target leave.
                        for (int i = 0; i < ds.length; i++) {
                            if (ds[i].onDrop != null) {
                                if (lastDragSpannable == null || lastDragSpannable != ds[i]) {
                                    if (lastDragSpannable != null && lastDragSpannable.onDrop != null) {
                                        lastDragSpannable.onDrop.onDragLeave(lastView, e);
                                        lastDragSpannable = null;
                                        lastView = null;
                                    }
                                    if (ds[i].onDrop.onDragEnter(dragData, textView, ds[i], e)) {
                                        lastDragSpannable = ds[i];
                                        lastView = textView;
                                        canDrop = true;
                                        break;
                                    } else {
                                        canDrop = false;
                                    }
                                }
                                    
                            } else if (lastDragSpannable != null && lastDragSpannable.onDrop != null) {
                                lastDragSpannable.onDrop.onDragLeave(lastView, e);
                                lastDragSpannable = null;
                                lastView = null;
                                canDrop = false;
                            }
                        }
                    }   
                } else if (lastDragSpannable != null && lastDragSpannable.onDrop != null) {
                    lastDragSpannable.onDrop.onDragLeave(lastView, e);
                    lastDragSpannable = null;
                    lastView = null;
                    canDrop = false;
                }
                
                // On every move the drag listener decides whether to continue. Returning false
                // ends the drag with onDragEnd and a reset, and the event is reported as
                // unconsumed.
                if (dragSpan.onDrag != null) {
                    if (!dragSpan.onDrag.onDrag(dragView, span, dragSpan, e)) {
                        if (dragSpan.onDrag != null) dragSpan.onDrag.onDragEnd(dragView, span, dragSpan, e);     
                        cancel();
                        return false;
                    } 
                }
            } else if (dragging && e.getAction() == MotionEvent.ACTION_UP) {
                // On release over an accepted target, onDragEnd fires first and onDrop second.
                // Both run before cancel clears the state.
                if (canDrop) {
                    if (dragSpan.onDrag != null) dragSpan.onDrag.onDragEnd(dragView, span, dragSpan, e);
                    if (lastDragSpannable.onDrop != null) lastDragSpannable.onDrop.onDrop(dragData, lastView, lastDragSpannable, e);
                } else {
                    if (dragSpan.onDrag != null) dragSpan.onDrag.onDragEnd(dragView, span, dragSpan, e);    
                }
                cancel();
                return true;
            } else {
                // Any other event aborts the drag and resets the state. This includes a cancel
                // action, a release while only preparing, or a down event during a drag. onDragEnd
                // is called when a drag span had already been chosen.
                if (dragSpan != null && dragSpan.onDrag != null) dragSpan.onDrag.onDragEnd(dragView, span, dragSpan, e);
                cancel();
                return false;
            }
            
            // Reached after a recorded down event or a handled drag move; true consumes the event.
            return true;
        }

        public boolean onTrackballEvent(TextView widget, Spannable text, MotionEvent event) {
            return false;
        }

        public static boolean isDragging() {
            return dragging;
        }

        public static boolean isPreparingDrag() {
            return preparingDrag;
        }
        
        /**
         * Must be called before the drag starts in order to override the span's data, and cancel
         * clears it again.
         */
        public static void setDragData(Object data) {
            dragData = data;
        }
        
        public static Object getDragData() {
            return dragData;
        }

        /**
         * Resets all drag state without notifying any listener.
         */
        public static void cancel() {
            dragData = null;
            dragging = false;
            preparingDrag = false;
            dragView = null;
            span = null;
            dragSpan = null;
            canDrop = false;
            lastDragSpannable = null;
            lastView = null;
        }

        public boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
            return false;
        }
    }
    
}
