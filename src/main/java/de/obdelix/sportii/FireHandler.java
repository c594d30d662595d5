/*
 * Generic listener contract: an implementer receives each event of type L through fireEvent.
 */
package de.obdelix.sportii;

public interface FireHandler<L> {

    public void fireEvent(L event);

}
