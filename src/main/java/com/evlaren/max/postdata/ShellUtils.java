/*
 * Runs commands in a root shell: each method starts su, writes one command and then exit to its
 * stdin, and reads its stdout until the shell ends. Arguments go through shellQuote so that names,
 * paths and pids reach the command as single literal words. The methods look up and kill processes
 * by name, copy files, and switch mobile data and Wi-Fi. Exceptions are caught and printed, so
 * callers get an empty string, an error message or false instead of an exception.
 */
package com.evlaren.max.postdata;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class ShellUtils {
    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' (close, escaped quote,
     * reopen). For example, it's becomes 'it'\''s'. A null argument becomes the word null through
     * String.valueOf.
     */
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Returns the pid from the first line of ps output that matches the name, or "" when nothing
     * matches or the shell fails.
     */
    public static String getProcessPid(String name) {
        String pid = "";
        try {

            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            BufferedReader dis = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.writeBytes("ps | grep " + shellQuote(name) + "\n");
            // Without exit the shell would keep waiting for input, and the readLine loop below
            // would never reach end of stream.
            os.writeBytes("exit\n");
            os.flush();

            String line = null;
            StringBuilder sb = new StringBuilder("");
            while ((line = dis.readLine()) != null) {
                sb.append(line).append('\n');
            }

            if (!sb.equals("")) {
                // the second non-empty column of the ps output is the pid
                String[] temp = sb.toString().split(" ");
                int i = 0;
                for (String s : temp) {
                    if (!s.equals("")) {
                        i++;
                        if (i == 2) {
                            pid = s;
                            break;
                        }
                    }
                }
            }

            os.close();
            // Waiting only after stdout has been drained keeps the shell from blocking on a full
            // output pipe.
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pid;
    }


    /**
     * Uses cp -fr, which overwrites existing targets and copies directories recursively. Returns
     * whatever the shell wrote to stdout, or the exception message on failure. Only stdout is
     * read.
     */
    public static String copyFile(String from,String to) {
        String re = "";
        try {

            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            BufferedReader dis = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.writeBytes("cp -fr "+shellQuote(from)+" "+shellQuote(to)+"\n");
            os.writeBytes("exit\n");
            os.flush();

            String line = null;
            StringBuilder sb = new StringBuilder("");
            while ((line = dis.readLine()) != null) {
                sb.append(line).append('\n');
            }
            re = sb.toString();
            os.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            re = e.getMessage();
        }
        return re;
    }


    /**
     * Runs svc data enable or disable and waits for the shell to exit. No output is read.
     */
    public static void setMobileData(boolean state) {

        try {
            String command = state ? "svc data enable\n " : "svc data disable\n ";
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command);
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            try {
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends kill with its default signal and returns the shell's stdout, or "" on failure.
     */
    public static String killProcess(String pid) {
        String re = "";
        try {

            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            BufferedReader dis = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.writeBytes("kill " + shellQuote(pid) + "\n");
            os.writeBytes("exit\n");
            os.flush();

            String line = null;
            StringBuilder sb = new StringBuilder("");
            while ((line = dis.readLine()) != null) {
                sb.append(line).append('\n');
            }
            re = sb.toString();
            os.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            re = "";
        }
        return re;
    }

    /**
     * Runs svc wifi enable or disable and waits for the shell to exit.
     */
    public static void setWifi(boolean b) {
        try {
            String command = b ? "svc wifi enable\n" : "svc wifi disable\n";
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command);
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            try {
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses two separate root shells. When no process matches, getProcessPid returns "" and kill
     * receives an empty quoted argument.
     */
    public static void killByName(String processName) {
        killProcess(getProcessPid(processName));
    }



    /**
     * Returns true as soon as grep prints anything. Lines are joined without separators because
     * only emptiness matters here.
     */
    public static boolean isProcessRunning(String processName) {
        try {

            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            BufferedReader dis = new BufferedReader(new InputStreamReader(process.getInputStream()));
            os.writeBytes("ps | grep " + shellQuote(processName) + "\n");
            os.writeBytes("exit\n");
            os.flush();

            String line = null;
            StringBuilder sb = new StringBuilder("");
            while ((line = dis.readLine()) != null) {
                sb.append(line);
            }

            if (!sb.toString().equals("")) {
                os.close();
                process.waitFor();
                return true;
            }

            os.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
