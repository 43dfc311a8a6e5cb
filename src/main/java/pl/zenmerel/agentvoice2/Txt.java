/*
 * Normalizes dictated text for matching and splits it into parts at spoken command words. parse
 * walks the words left to right, tries each pair of adjacent words against the multi-word triggers
 * before trying the single word against the one-word triggers, and on a hit closes the text
 * gathered so far into a Part carrying that command. Text after the last command becomes a final
 * Part with a null command. A word matches a trigger when it begins with the trigger and adds at
 * most MAX_KONCOWKA more characters.
 */
package pl.zenmerel.agentvoice2;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/** Normalizacja tekstu i parser poleceń w dyktacie. Formy poleceń pasują
 *  prefiksem hasła z końcówką fleksyjną do MAX_KONCOWKA znaków. */
public class Txt {

    static class Cmds {
        List<String> send = new ArrayList<>();
    }

    enum Cmd { SEND }

    static class Part {
        final String text;
        final Cmd cmd;
        Part(String text, Cmd cmd) { this.text = text; this.cmd = cmd; }
    }

    /**
     * For example, "Wyślij!" is lowercased, NFKD drops the accent mark, and the punctuation
     * becomes a space that is trimmed, which gives "wyslij"; ł is replaced by hand because NFKD
     * does not decompose it.
     */
    static String normalize(String s) {
        if (s == null) return "";
        String n = s.toLowerCase().replace('ł', 'l');
        n = Normalizer.normalize(n, Normalizer.Form.NFKD).replaceAll("\\p{Mn}+", "");
        return n.replaceAll("[^a-z0-9 ]+", " ").trim().replaceAll("\\s+", " ");
    }

    /** [word] to forma hasła albo jego dopuszczalna koncówka fleksyjna. */
    private static boolean isForm(String word, String trigger) {
        // With trigger "wyslij", "wyslija" matches (1 extra character) but "wyslijmy" does not (2
        // extra).
        return word.startsWith(trigger) && word.length() - trigger.length() <= MAX_KONCOWKA;
    }

    private static Cmd match(String word, Cmds cmds, boolean multiword) {
        // A word made only of punctuation normalizes to "" and matches nothing.
        if (word.isEmpty()) return null;
        if (hit(word, cmds.send, multiword)) return Cmd.SEND;
        return null;
    }

    private static boolean hit(String word, List<String> triggers, boolean multiword) {
        // Triggers containing a space are tried only against word pairs, and the rest only against
        // single words.
        for (String t : triggers)
            if (t.contains(" ") == multiword && isForm(word, t)) return true;
        return false;
    }

    /** Maksymalna liczba znaków końcówki ponad hasło. */
    private static final int MAX_KONCOWKA = 1;

    /** Rozbicie dyktatu na części i polecenia. Każde polecenie zamyka bieżącą część. */
    static List<Part> parse(String text, Cmds cmds) {
        List<Part> out = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) return out;
        // The words added to cur are the original ones, not normalized, so the part text keeps its
        // case and diacritics.
        String[] words = text.trim().split("\\s+");
        StringBuilder cur = new StringBuilder();
        int i = 0;
        while (i < words.length) {
            Cmd hit = null;
            int span = 1;
            if (i + 1 < words.length) {
                hit = match(normalize(words[i] + " " + words[i + 1]), cmds, true);
                if (hit != null) span = 2;
            }
            if (hit == null) hit = match(normalize(words[i]), cmds, false);
            if (hit != null) {
                // A command at the start, or two commands in a row, yields a Part with empty text.
                out.add(new Part(cur.toString().trim(), hit));
                cur.setLength(0);
                i += span;
            } else {
                if (cur.length() > 0) cur.append(' ');
                cur.append(words[i]);
                i++;
            }
        }
        // Blank input returns an empty list, and text after the last command gets a null command.
        if (cur.length() > 0) out.add(new Part(cur.toString().trim(), null));
        return out;
    }

    /** Porcja z co najmniej jednym słowem >= 3 znaków. */
    static boolean meaningful(String text) {
        // Counts raw characters: "to ja" gives false and "tak" gives true; an empty string splits
        // to [""] and gives false.
        if (text == null) return false;
        for (String w : text.split("\\s+"))
            if (w.length() >= 3) return true;
        return false;
    }
}
