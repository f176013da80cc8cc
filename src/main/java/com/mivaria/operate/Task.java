/*
 * A single-method unit of work; the NOOP placeholder throws UnsupportedOperationException if
 * anyone executes it.
 */
package com.mivaria.operate;

public interface Task {

    void execute();

    Task NOOP = new Task() {
        @Override
        public void execute() {
            throw new UnsupportedOperationException();
        }
    };
}
