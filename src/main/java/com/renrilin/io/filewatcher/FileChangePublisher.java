/*
 * Turns the watcher callbacks for created, modified and deleted files and for finished groups of
 * changes into event objects, and sends each one through one shared Publisher to listeners
 * registered with an event class. The driver passed in, or FileWatcher's default one, drives these
 * callbacks once watching has started.
 */
package com.renrilin.io.filewatcher;

import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;

public class FileChangePublisher extends FileWatcher {
	private final Publisher pub = new Publisher();

	public FileChangePublisher() {
		super();
	}

	public FileChangePublisher(IFileWatcherDriver driver) {
		super(driver);
	}

	/**
	 * Listeners are added per event class, so a listener registered for one event type is not
	 * meant to get the others.
	 */
	public void addListener(IListener listener, Class eventClassType) {
		pub.addListener(listener, eventClassType);
	}

	public void removeListener(IListener listener) {
		pub.removeListener(listener);
	}

	@Override
	public void fileModified(String filename, Boolean isDirectory) {
		FileModifiedEvent fme = new FileModifiedEvent(filename, isDirectory);
		pub.send(fme);
	}

	@Override
	public void fileDeleted(String filename, Boolean isDirectory) {
		FileDeletedEvent fde = new FileDeletedEvent(filename, isDirectory);
		pub.send(fde);
	}

	@Override
	public void fileCreated(String filename, Boolean isDirectory) {
		FileCreatedEvent fce = new FileCreatedEvent(filename, isDirectory);
		pub.send(fce);
	}

	@Override
	public void finished() {
		// The finished event is built with this publisher itself.
		FinishedEvent fe = new FinishedEvent(this);
		pub.send(fe);
	}
}
