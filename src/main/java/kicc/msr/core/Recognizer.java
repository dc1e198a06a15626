/*
 * Returns each key given to getRecognizedKey unchanged and keeps it as acctualVaue; history adds
 * the key and then drops its oldest entry, so its size never grows.
 */
package kicc.msr.core;

import java.util.ArrayList;

public class Recognizer {
    ArrayList<Character> history;
    char acctualVaue;

    public Recognizer() {
        clear();
    }

    private void clear() {
        this.history = new ArrayList<Character>();
        acctualVaue = ' ';
    }

    public char getRecognizedKey(char recognizedKey)
    {
        history.add(recognizedKey);
        history.remove(0);
        acctualVaue = recognizedKey;
        return acctualVaue;
    }
}
