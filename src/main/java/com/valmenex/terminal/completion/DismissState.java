/*
 * Acts as ActiveState after a non-empty group was shown; restart returns to active and notifies
 * close.
 */
package com.valmenex.terminal.completion;

class DismissState extends ActiveState {
    DismissState(CompletionController controller) {
        super(controller);
    }

    @Override
    void onDeactivate() {
        controller.setState(controller.getActiveState());
        controller.notifyClose();
    }
}
