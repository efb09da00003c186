/*
 * Static helpers used across the app: regex parsing of versions and integers, file reads that
 * return defaults instead of throwing, a CRC-32 and gzip-header check, a root-shell runner, a
 * license dialog, and a prime sieve behind shiftChars. readFileAsString and crc32OfFile both go
 * through copyStream, which makes callers take turns on one shared 4096-byte buffer.
 * runShellCommand queues a CommandCollector on the root shell and waits on it, so it blocks its
 * thread up to the timeout; removeDirectory uses it too.
 */
package com.quametia.trickstermod;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.shell.root.Shell;

import me.timos.br.BugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class TricksterUtils {
    public static final Pattern SPACES_PATTERN = Pattern.compile(" +");
    public static final Pattern COLON_PATTERN = Pattern.compile(":");
    public static final Pattern NEWLINE_PATTERN = Pattern.compile("\n");
    public static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");
    public static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
    private static final byte[] GZIP_MAGIC = new byte[] {(byte)31, (byte)-117};
    private static final byte[] COPY_BUFFER = new byte[4096];

    public static String boolToFlag(boolean bool) {
        return (bool ? "1" : "0");
    }

    /**
     * Uppercases the first char and each char that follows whitespace, e.g. "big  little core"
     * becomes "Big  Little Core"; null returns null.
     */
    public static String capitalizeWords(String aString) {
        if(aString == null) return null;

        char[] chars = aString.toCharArray();
        chars[0] = Character.toUpperCase(chars[0]);

        boolean isPreviousWhitespace = false;
        for(int i = 1; i < chars.length; i++) {
            if(Character.isWhitespace(chars[i])) {
                isPreviousWhitespace = true;
            } else{
                if(isPreviousWhitespace) {
                    chars[i] = Character.toUpperCase(chars[i]);
                    isPreviousWhitespace = false;
                }
            }
        }
        return new String(chars);
    }

    /**
     * Each digit run in strVerThis is the next component, compared in order with ver; the first
     * unequal pair decides, and running out of runs gives false. With ver {3, 4}: "3.10.2" is true
     * at 10 > 4, "3.4" true, "3" false.
     */
    public static boolean isVersionAtLeast(int[] ver, String strVerThis)
    {
        final Matcher matcher = TricksterUtils.DIGITS_PATTERN.matcher(strVerThis);
        for (int verThis : ver)
        {
            if (!matcher.find())
                return false;
            int verThisCurrent = Integer.valueOf(matcher.group());
            if (verThisCurrent < verThis)
                return false;
            else if (verThisCurrent > verThis)
                return true;
        }
        return true;
    }

    /**
     * Swallows any exception, including the NullPointerException from a null handle such as
     * openReadOnly can return.
     */
    public static void closeQuietly(RandomAccessFile raf)
    {
        try
        {
            raf.close();
        }
        catch (Exception e) { }
    }

    // Shifts every char up by the 6th prime.
    public static String shiftChars(char[] inChars) {
        // nthPrime(6) is 13 and is recomputed for each char, e.g. 'A' (65) becomes 'N' (78).
        char[] outChars = new char[inChars.length];
        for (int i = 0; i < inChars.length; i++)
            outChars[i] = (char)(inChars[i] + nthPrime(6));
        return String.valueOf(outChars);
    }

    /**
     * Neither stream is closed here. A null output just drains the input, as crc32OfFile needs; a
     * null input throws before reading.
     */
    public static void copyStream(InputStream is, OutputStream os)
        throws IOException {
        synchronized(COPY_BUFFER) {
            if(is == null) throw new NullPointerException();
            if(os != null) {
                while(true) {
                    int n = is.read(COPY_BUFFER);
                    if (n == -1)
                        break;
                    os.write(COPY_BUFFER, 0, n);
                }
            } else {
                while(is.read(COPY_BUFFER) != -1);
            }
        }
    }

    public static long[] splitDurationMillis(long durationMillis)
    {
        // Peels off whole days, then hours, minutes and seconds, dropping leftover millis:
        // 90061500 ms leaves 3661500, then 61500, then 1500, giving {1, 1, 1, 1}.
        long days = TimeUnit.MILLISECONDS.toDays(durationMillis);
        durationMillis -= TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
        durationMillis -= TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis);
        durationMillis -= TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis);
        return new long[] { days, hours, minutes, seconds };
    }

    public static long crc32OfFile(File file) {
        // A real CRC-32 lies between 0 and 2^32 − 1, so the -1 for any failure, such as a missing
        // file, never matches one.
        CRC32 crc = new CRC32();
        try {
            CheckedInputStream inCrc = new CheckedInputStream(new FileInputStream(file), crc);
            try {
                copyStream(inCrc, null);
            } finally {
                inCrc.close();
            }
            return crc.getValue();
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isGzipFile(File file) {
        FileInputStream in = null;
        try {
            // Only the first two bytes are read; a shorter file leaves zeros in buf, which never
            // equal the magic.
            byte[] buf = new byte[2];
            in = new FileInputStream(file);
            in.read(buf, 0, 2);
            return Arrays.equals(GZIP_MAGIC, buf);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if(in != null) in.close();
            } catch (Exception e) { }
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    // Sieve over numbers coprime to 6, then counts set bits to reach the n-th prime.
    public static int nthPrime(int n)
    {
        // Small n are answered directly; any n below 2, zero or negative included, gives 2.
        if (n < 2) return 2;
        if (n == 2) return 3;
        if (n == 3) return 5;
        int limit, root, count = 2;
        // Upper bound n(ln n + ln ln n) plus 3; for n = 6, 6 × (1.79 + 0.58) ≈ 14.25 gives 14, so
        // limit is 17.
        limit = (int)(n * (Math.log(n) + Math.log(Math.log(n)))) + 3;
        root = (int)Math.sqrt(limit);
        // Turns both bounds into counts of sieve indices, index k standing for 3k + 5 − (k & 1):
        // 5, 7, 11, 13, 17 and so on. For n = 6, limit 17 becomes 5 and root 4 becomes 0, so
        // nothing is marked.
        switch (limit % 6) {
            case 0:  limit = ((limit / 6) * 2) - 1; break;
            case 5:  limit = ((limit / 6) * 2) + 1; break;
            default: limit = ((limit / 6) * 2);     break;
        }
        switch (root % 6) {
            case 0:  root = ((root / 6) * 2) - 1; break;
            case 5:  root = ((root / 6) * 2) + 1; break;
            default: root = ((root / 6) * 2);     break;
        }
        int civ[] = new int[(limit+31)>>5];
        for (int i=0; i<root; ++i) {
            if ((civ[i>>5] & (1 << (i&31))) == 0) {
                int start, inc1, inc2;
                // start is the index of p² for the prime p at index i; multiples of p coprime to 6
                // alternate between two gaps that together span 2p indices. For p = 5: 25, 35, 55,
                // 65.
                if ((i&1) == 1) {
                    start = ((i*3)+8)*i+4;
                    inc1 = 2*i+3;
                    inc2 = 4*i+5;
                } else {
                    start = ((i*3)+10)*i+7;
                    inc1 = 4*i+7;
                    inc2 = 2*i+3;
                }
                for (int j=start; j<limit; j+=inc1) {
                    civ[j>>5] |= (1 << (j&31));
                    j += inc2;
                    if (j>=limit) break;
                    civ[j>>5] |= (1 << (j&31));
                }
            }
        }

        int wordIndex = 0;
        // Counts clear bits, the primes, a word at a time; count starts at 2 for the primes 2 and
        // 3.
        while (count < n) {
            count += countBits(~civ[wordIndex]);
            wordIndex++;
        }
        int lastWord = wordIndex - 1;
        int mask = ~civ[lastWord];
        int bit = 31;
        // Walks back from the top bit, removing clear bits until the count drops below n; the last
        // bit removed is the n-th prime's index, and bit ends one below it.
        while (count >= n) {
            count -= (mask >> bit) & 1;
            bit--;
        }
        // Maps index bit + 1 to its number, written in terms of bit. For n = 6: count 34, bits 31
        // to 3 removed, bit 2, and 2 × 3 + 7 = 13.
        return (bit & 1) + (((lastWord << 5) + bit) * 3 + 7);
    }

    public static RandomAccessFile openReadOnly(String filename)
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(filename, "r");
        }
        catch (Exception ex) { }
        return raf;
    }

    // Population count of the set bits.
    private static int countBits(int i)
    {
        // Sums bit pairs, then nibbles, then the four bytes into the top byte by the multiply;
        // countBits(-1) is 32, an all-clear sieve word.
        i = i - ((i>>>1)&0x55555555);
        i = (i&0x33333333) + ((i>>>2)&0x33333333);
        return (((i + (i>>>4)) & 0x0F0F0F0F) * 0x01010101) >> 24;
    }

    public static String readFileAsString(String filename)
    {
        String string = "";
        try
        {
            File file = new File(filename);
            FileInputStream in = new FileInputStream(file);
            // File length only sizes the starting buffer, which grows as needed; bytes decode with
            // the platform default charset, and any error leaves the initial value.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            try
            {
                TricksterUtils.copyStream(in, out);
            }
            finally
            {
                out.close();
                in.close();
            }
            string = out.toString();
        }
        catch (Exception ex) { }
        return string;
    }

    public static String readFileLineOrEmpty(RandomAccessFile raf)
        throws IOException
    {
        return TricksterUtils.readFileLine(raf, "");
    }

    public static String readFileLine(RandomAccessFile raf, String defVal)
        throws IOException
    {
        String value = defVal;
        try
        {
            // Rewinds so each call rereads the handle from its start. A null handle yields defVal
            // through the caught exception; at end of file readLine returns null, and IOException
            // propagates.
            raf.seek(0);
            value = raf.readLine();
        }
        catch (NullPointerException ex) { }
        return value;
    }

    public static String readPathLineOrEmpty(String path)
    {
        return TricksterUtils.readPathLine(path, "");
    }

    public static String readPathLine(String path, String defVal)
    {
        String value = defVal;
        try
        {
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            String line;
            try
            {
                // An empty file yields null rather than defVal; any open or read failure leaves
                // defVal.
                line = raf.readLine();
            }
            finally
            {
                raf.close();
            }
            value = line;
        }
        catch (Exception ex) { }
        return value;
    }

    public static String[] copyOfStrings(String[] strs, int newLength)
    {
        // Slots past strs.length stay null and a null strs gives all nulls, e.g. {"a", "b"} with
        // length 3 gives {"a", "b", null}.
        String[] copy = new String[newLength];
        if (strs != null)
        {
            int numItems = Math.min(newLength, strs.length);
            System.arraycopy(strs, 0, copy, 0, numItems);
        }
        return copy;
    }

    public static void removeDirectory(String dirPath)
    {
        // Single-quoted, each ' as '\'', so the shell takes the path as one word as it is.
        dirPath = "'" + dirPath.replace("'", "'\\''") + "'";
        // Both commands go to one runShellCommand call with the default timeout, so this blocks up
        // to 5000 ms; their output is redirected to /dev/null.
        TricksterUtils.runShellCommand(null, null, String.format("rm -r %s &> /dev/null", dirPath), String.format("rm -rf %s &> /dev/null", dirPath));
    }

    public static int indexOfString(String[] strs, String str)
    {
        // No match returns 0, the same as a match on the first item; a null str throws.
        int i = 0;
        for (String strItem : strs)
        {
            if (str.equals(strItem))
                return i;
            ++i;
        }
        return 0;
    }

    /**
     * Runs the commands in the root shell and blocks until the collector's monitor is notified, or
     * at most the timeout, which defaults to 5000 ms. On the main thread this only logs a warning
     * and still runs.
     */
    public static String runShellCommand(String workingDir, Integer timeoutMillis, String... commands)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
            BugLog.error("Warning execute commands on main thread\n" + Arrays.toString(commands));
        try
        {
            if (workingDir != null)
            {
                String[] newCmds = new String[1 + commands.length];
                newCmds[0] = "cd \"" + workingDir + "\"";
                System.arraycopy(commands, 0, newCmds, 1, commands.length);
                commands = newCmds;
            }
            StringBuilder sb = new StringBuilder(4096);
            CommandCollector sl = new CommandCollector(0, (timeoutMillis == null ? 5000 : timeoutMillis), commands, sb);
            Shell.getShell(true).add(sl);
            synchronized ( sl )
            {
                try
                {
                    // An interrupt ends the wait early, returning whatever was collected so far.
                    sl.wait(timeoutMillis == null ? 5000 : timeoutMillis);
                }
                catch ( InterruptedException e ) {}
            }
            // Drops the newline the collector puts before the first line: lines "a" and "b"
            // collect as "\na\nb" and return "a\nb".
            return (sb.length() > 0 ? sb.substring(1) : "");
        }
        catch (Exception ex)
        {
            BugLog.errorWithCause("Error execute command\n" + Arrays.toString(commands), ex);
        }
        return "";
    }

    public static AlertDialog showLicenseDialog(Context context, Activity activity)
    {
        DialogClickListener dialogClickListener = new DialogClickListener(context, activity);
        TrApp app = TrApp.getInstance();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        // A verified network check shows the license error with only an OK button; otherwise a
        // non-cancellable donate prompt appears. Either way the dialog is stored on the app.
        if (app.isNetworkVerified())
        {
            builder.setMessage(R.string.message_license_error);
            builder.setNegativeButton(R.string.ok, dialogClickListener);
        }
        else
        {
            builder.setMessage(R.string.workinprogress_feature);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.donate, dialogClickListener);
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
        }
        AlertDialog alertDialog = builder.show();
        app.setDialog(alertDialog);
        return alertDialog;
    }

    public static boolean isEnabledValue(String str)
    {
        // False for null, empty, "0" and "false" in any case; anything else, e.g. "1", "yes" or
        // "00", is enabled.
        return !TextUtils.isEmpty(str) && !"0".equals(str) && !"false".equalsIgnoreCase(str);
    }

    public static int parseFirstInt(String source)
    {
        // Takes the first digit run and ignores signs, so "-5" gives 5 and "cpu12 34" gives 12; no
        // digits gives 0, and a run beyond int range throws NumberFormatException.
        final Matcher matcher = DIGITS_PATTERN.matcher(source);
        return (matcher.find() ? Integer.valueOf(matcher.group()) : 0);
    }

    /**
     * T is erased, so a wrong type fails with ClassCastException where the caller uses the result,
     * not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T identity(Object instance) { return (T) instance; }
}
