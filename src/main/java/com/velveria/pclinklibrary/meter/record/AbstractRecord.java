package com.velveria.pclinklibrary.meter.record;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Base for all meter records. It keeps the list of raw received commands, one int[] per command,
 * and builds comma-joined text from it.
 */
public abstract class AbstractRecord {
    private List<int[]> mRawRxCmdList;

    /**
     * Constructor
     *
     * @param rawRxCmdList Raw Rx Cmds
     */
    public AbstractRecord(List<int[]> rawRxCmdList) {
        // The list is stored by reference, so later changes the caller makes to it show through
        // getRawRxCmdList and every string method.
        this.mRawRxCmdList = rawRxCmdList;
    }

    /**
     * Get converted raw Rx cmd list String.
     *
     * @return String of raw Rx cmd list.
     */
    public final String convertrawRxCmdListToString() {
        StringBuilder msgBuilder = new StringBuilder();

        // Commands are joined by "," with no trailing comma. For {1,2} and {3} the result is
        // "1,2,3". An empty list gives "".
        for (int subIdx = 0; subIdx < mRawRxCmdList.size(); subIdx++) {
            int[] subCmd = mRawRxCmdList.get(subIdx);
            if (subIdx != mRawRxCmdList.size() - 1) {
                msgBuilder.append(convertRawRxCmdToFormatString(subCmd));
                msgBuilder.append(",");
            } else {
                msgBuilder.append(convertRawRxCmdToFormatString(subCmd));
            }
        }

        return msgBuilder.toString();
    }

    /**
     * Get raw Rx cmd list.
     *
     * @return List of int[] type raw Rx cmd list.
     */
    public final List<int[]> getRawRxCmdList() {
        return mRawRxCmdList;
    }

    /**
     * Trim Velveria bus header and tail from #getRawRxCmdList, and join to a String for
     * TD-1035.
     *
     * @return String represent value that joined by ",".
     */
    public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035() {
        // The last character is cut off at the end to drop the trailing ",". With an empty list
        // the builder is empty and substring(0, -1) throws.
        StringBuilder msgBuilder = new StringBuilder("");
        int startIdx = 0;

        for (int[] subCmd : mRawRxCmdList) {
            startIdx = 0;
            // Only commands whose first element is 0x51 lose their first two elements. Any other
            // command is emitted whole. An empty int[] throws here.
            if (subCmd[0] == 0x51) {
                // Trim TD-1035's header sync word 0x51.
                startIdx = 2;
            }
            // Values go through convertBytesToStr, so each one is masked to 0..255.
            msgBuilder.append(convertBytesToStr(subCmd, startIdx));
            msgBuilder.append(",");
        }

        return msgBuilder.substring(0, msgBuilder.length() - 1);
    }

    /**
     * Trim Velveria bus header and tail from #getRawRxCmdList, and join to a String.
     *
     * @return String represent value that joined by ",".
     */
    public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
        StringBuilder msgBuilder = new StringBuilder("");
        int startIdx = 0;

        for (int[] subCmd : mRawRxCmdList) {
            startIdx = 0;
            // Only commands of exactly 8 elements are trimmed: the first two and the last two are
            // dropped. For {a,b,c,d,e,f,g,h} the output is "c,d,e,f,". Other lengths are written
            // whole and unmasked.
            if (subCmd.length == 8) {
                startIdx = 2;
                for (int subIdx = startIdx; subIdx < subCmd.length - 2; subIdx++) {
                    msgBuilder.append(subCmd[subIdx]).append(",");
                }
            } else {
                for (int subIdx = startIdx; subIdx < subCmd.length; subIdx++) {
                    msgBuilder.append(subCmd[subIdx]).append(",");
                }
            }
        }

        // This throws when nothing was appended, which happens for an empty list or empty
        // commands.
        return msgBuilder.substring(0, msgBuilder.length() - 1);
    }

    /**
     * Convert int[] type value to String that values are joined by ",".
     */
    private String convertBytesToStr(int[] bytes, int startIdx) {
        StringBuilder buffer = new StringBuilder();
        for (int subIdx = startIdx; subIdx < bytes.length; subIdx++) {
            // The & 0xFF mask keeps each value in 0..255. For example, -1 prints as 255.
            buffer.append(String.valueOf(bytes[subIdx] & 0xFF));
            buffer.append(",");
        }
        // Remove last ","
        buffer.deleteCharAt(buffer.length() - 1);
        // The deleteCharAt above throws when startIdx >= bytes.length, because nothing was
        // appended.
        return buffer.toString();
    }

    /**
     * Convert raw Rx cmd to format String.
     *
     * @param rawRxCmd raw Rx cmd represented by int[] to convert.
     * @return Formated cmd represented by String.
     */
    public String convertRawRxCmdToFormatString(int[] rawRxCmd) {
        String outputStr = Arrays.toString(rawRxCmd);
        // Removes the brackets and spaces that Arrays.toString adds, so [1, 2] becomes "1,2". A
        // null array gives "null".
        return outputStr.replace("[", "").replace("]", "").replaceAll(" ", "");
    }
}
