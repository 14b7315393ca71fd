package com.pelrolia.rif.common;

/**
 * Convenience class for typed "runnables" that carry state.
 *
 * @param <StateType> The type of the state.
 */
public class StateRunnable<StateType> implements Runnable {
  /**
   * run() does nothing. Subclasses override it and read this state.
   */
  public final StateType state;

  StateRunnable(StateType state) {
    this.state = state;
  }

  public void run() {
  }
}
