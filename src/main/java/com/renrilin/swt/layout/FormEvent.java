/*
 * Defines the three form event types as Event subclasses marked with this interface, plus the
 * listener contract that receives them.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;

public interface FormEvent {

    public static class SubmitEvent extends Event implements FormEvent {
        
        private static final long serialVersionUID = -5134975829729737493L;
        
        public SubmitEvent(Object source) {
            super(source);
        }
        
    }

    public static class ModifyEvent extends Event implements FormEvent {
    
        private static final long serialVersionUID = 4933097556465244133L;
        
        public ModifyEvent(Object source) {
            super(source);
        }
        
    }

    public static class CancelEvent extends Event implements FormEvent {
        
        private static final long serialVersionUID = -4582662986828523266L;
        
        public CancelEvent(Object source) {
            super(source);
        }
        
    }

    /**
     * Implementations hand out an IListener for publisher registration and handle each event type
     * in its own overload; FormAdaptor supplies empty defaults.
     */
    public interface Listener {
        
        public IListener getListener();

        public void handleEvent(SubmitEvent event);

        public void handleEvent(ModifyEvent event);
        
        public void handleEvent(CancelEvent event);
    }

}
