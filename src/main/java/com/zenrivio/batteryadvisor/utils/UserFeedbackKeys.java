/*
 * Numbered codes for feedback reasons; each enum constant carries a fixed long flag, read through
 * getFlag.
 */
package com.zenrivio.batteryadvisor.utils;

public class UserFeedbackKeys {

    /**
     * Codes of the reasons a user can give as feedback.
     */
    public enum UserReasons{
        /**
         * The six plain reasons use the single-bit values 1, 2, 4, 8, 16 and 32.
         */
        USER_FEEDBACK_REASON_1(1),
        USER_FEEDBACK_REASON_2(2),
        USER_FEEDBACK_REASON_3(4),
        USER_FEEDBACK_REASON_4(8),
        USER_FEEDBACK_REASON_5(16),
        USER_FEEDBACK_REASON_6(32),
        /**
         * The positive reasons run from 34 to 44 in steps of 2 and are not single-bit values.
         */
        USER_FEEDBACK_POSITIVE_REASON_1(34),
        USER_FEEDBACK_POSITIVE_REASON_2(36),
        USER_FEEDBACK_POSITIVE_REASON_3(38),
        USER_FEEDBACK_POSITIVE_REASON_4(40),
        USER_FEEDBACK_POSITIVE_REASON_5(42),
        USER_FEEDBACK_POSITIVE_REASON_6(44);

        private long flag;

        private UserReasons(long i) {
            flag = i;
        }

        public long getFlag() {
            return  flag;
        }

    }
}
