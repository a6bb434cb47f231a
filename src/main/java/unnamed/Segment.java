/*
 * Serializable holder of a text string with int start and end values.
 */
package unnamed;

import java.io.Serializable;

public class Segment implements Serializable {

    private static final long serialVersionUID = 1L;

    public String text;
    public int start;
    public int end;
}
