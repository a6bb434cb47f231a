/*
 * Runs a fixed command as a child process and returns its standard output as lines.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Helper for executing shell commands & processes.
 */
public class ShellRunner {

    //---- Members ----

    private static String TAG = ShellRunner.class.getName();

    //---- Public Methods ----

    public ArrayList<String> execute(ShellCommand cmd) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // exec takes the argument array directly, without a shell, so no shell parsing or
            // expansion applies.
            Process process = Runtime.getRuntime().exec(cmd.args);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String data;
            try {
                // Reads until the process closes its output; a read error keeps the lines
                // collected so far.
                while ((data = reader.readLine()) != null) {
                    list.add(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // null means the process could not be started, for example when the program path does
            // not exist; an empty list means it ran and printed nothing.
            return null;
        }
        return list;
    }

    //---- Classes ----

    public enum ShellCommand {
        /**
         * which prints the path of su when it finds it, so a non-empty result means an su binary
         * is on its search path.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"}),
        ;

        String[] args;

        ShellCommand(String[] args) {
            this.args = args;
        }
    }
}
