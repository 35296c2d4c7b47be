/*
 * The agent's accessibility service as AgentHostExample plays it: attaches the autostart
 * automation when connected, forwards its events, and taps by dispatching a gesture.
 */
package com.gpack.agent;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.view.accessibility.AccessibilityEvent;

import com.peltefen.setup.BydAutostartAutomation;

public class AgentAccessibilityService extends AccessibilityService {
    @Override protected void onServiceConnected() { BydAutostartAutomation.attach(this); }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        BydAutostartAutomation.event(this);
    }

    @Override public void onInterrupt() {}

    void tap(int x, int y, BydAutostartAutomation.Result done) {
        Path point = new Path();
        point.moveTo(x, y);
        done.complete(dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(point, 0, 50)).build(), null, null));
    }
}
