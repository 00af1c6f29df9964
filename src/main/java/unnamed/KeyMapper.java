/*
 * Turns raw device key codes into the game's action codes, with MyMIDlet.deviceProfile choosing
 * which raw codes count. Above 19 the soft keys are ±21 and ±22, otherwise -6 and -7, and profile
 * 2 adds letter keys in both cases. getKeyAction tries profile 2 letters first, then the platform
 * game action, then the static override codes, digits and soft keys. toDigitIndex also checks
 * profile 2 letters before the digit table.
 */
package unnamed;

import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

/**
 * Maps device key codes to the game's action codes: 12 left, 13 up, 15 right, 17 down, 18 fire, 33
 * and 34 soft keys, -111 none.
 */
public final class KeyMapper {
    /**
     * Static and assignable; the defaults fall below -9990, the range in which getKeyAction does
     * not call getGameAction.
     */
    public static short leftCode = (short)-9994;
    public static short rightCode = (short)-9998;
    public static short upCode = (short)-9997;
    public static short downCode = (short)-9996;
    public static short fireCode = (short)-9995;
    /**
     * 1000 and 1001 count as soft keys under every profile.
     */
    public static short softLeftCode = (short)1000;
    public static short softRightCode = (short)1001;
    /**
     * Character codes for '0' to '9', '*' and '#'; a key's position here is its digit index, so
     * '*' gives 10 and '#' gives 11.
     */
    public static byte[] digitKeys = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35 };

    /**
     * Gives 0 for the left soft key, 1 for the right and -1 for neither.
     */
    public static byte getSoftKeyIndex(int keyCode) {
        if (matchSoftLeft(keyCode) != -9999) {
            return 0;
        } else {
            return matchSoftRight(keyCode) != -9999 ? (byte)1 : (byte)-1;
        }
    }

    /**
     * Only 4001 to 4004 map to a direction; any other code gives -1.
     */
    public static short toGameAction(short keyCode) {
        byte gameAction = -1;
        if (keyCode == 4001) {
            gameAction = 12;
        } else if (keyCode == 4003) {
            gameAction = 13;
        } else if (keyCode == 4002) {
            gameAction = 15;
        } else if (keyCode == 4004) {
            gameAction = 17;
        }

        return (short)gameAction;
    }

    /**
     * Returns 0 on a match and -9999 otherwise, which are the values both callers test for.
     */
    private static short matchSoftLeft(int keyCode) {
        if (MyMIDlet.deviceProfile > 19) {
            if (keyCode == -21 || keyCode == 21 || keyCode == 1000) {
                return 0;
            }
        } else if (keyCode == -6 || keyCode == 1000) {
            return 0;
        }

        return -9999;
    }

    private static short matchSoftRight(int keyCode) {
        if (MyMIDlet.deviceProfile > 19) {
            if (keyCode == -22 || keyCode == 22 || keyCode == 1001) {
                return 0;
            }
        } else if (keyCode == -7 || keyCode == 1001) {
            return 0;
        }

        return -9999;
    }

    /**
     * Profile 2 checks letters first: for example, 'r' or 'R' gives 1 and 'm' or 'M' gives 0. Any
     * other code falls through to the digit table.
     */
    public static byte toDigitIndex(int keyCode) {
        if (MyMIDlet.deviceProfile == 2) {
            if (keyCode == 114 || keyCode == 82) {
                return 1;
            }

            if (keyCode == 116 || keyCode == 84) {
                return 2;
            }

            if (keyCode == 121 || keyCode == 89) {
                return 3;
            }

            if (keyCode == 102 || keyCode == 70) {
                return 4;
            }

            if (keyCode == 103 || keyCode == 71) {
                return 5;
            }

            if (keyCode == 104 || keyCode == 72) {
                return 6;
            }

            if (keyCode == 118 || keyCode == 86) {
                return 7;
            }

            if (keyCode == 98 || keyCode == 66) {
                return 8;
            }

            if (keyCode == 110 || keyCode == 78) {
                return 9;
            }

            if (keyCode == 109 || keyCode == 77) {
                return (byte)0;
            }

            if (keyCode == 117 || keyCode == 85) {
                return 10;
            }

            if (keyCode == 106 || keyCode == 74) {
                return 11;
            }
        }

        for (byte i = 0; i < digitKeys.length; ++i) {
            if (keyCode == digitKeys[i]) {
                return i;
            }
        }

        return -1;
    }

    public static byte getKeyAction(int keyCode) {
        int baseAction = 0;
        // Codes below -9990, such as the default override codes, get -99999 so getGameAction is
        // not asked. Codes of 1000 and above keep 0.
        if (keyCode < -9990) {
            baseAction = -99999;
        } else if (keyCode < 1000) {
            baseAction = GameCanvas2.getInstance().getGameAction(keyCode);
        }

        if (MyMIDlet.deviceProfile == 2) {
            // Each direction has two letter groups; for example, 'a', 'A', 'f' and 'F' all give
            // left (12).
            if (keyCode == 97 || keyCode == 65 || keyCode == 102 || keyCode == 70) {
                return 12;
            }

            if (keyCode == 119 || keyCode == 87 || keyCode == 116 || keyCode == 84) {
                return 13;
            }

            if (keyCode == 115 || keyCode == 83 || keyCode == 98 || keyCode == 66) {
                return 17;
            }

            if (keyCode == 100 || keyCode == 68 || keyCode == 104 || keyCode == 72) {
                return 15;
            }

            if (keyCode == 107 || keyCode == 75 || keyCode == 103 || keyCode == 71) {
                return 18;
            }

            if (keyCode == 117 || keyCode == 85) {
                return 10;
            }

            if (keyCode == 106 || keyCode == 74) {
                return 11;
            }

            if (keyCode == 77 || keyCode == 109) {
                return 20;
            }
        }

        // An UP game action from key code 114 is not treated as up, so in state 2 it can act as a
        // digit instead. Likewise DOWN from 118 is not treated as down.
        if (baseAction == 1 && keyCode != 114 || keyCode == upCode) {
            return 13;
        }

        // The nested tests map LEFT (2) or leftCode to 12, RIGHT (5) or rightCode to 15, and FIRE
        // (8) or fireCode to 18, using the MIDP Canvas game action values.
        if (baseAction != 2 && keyCode != leftCode) {
            if (baseAction != 5 && keyCode != rightCode) {
                if (baseAction == 6 && keyCode != 118 || keyCode == downCode) {
                    return 17;
                }

                if (baseAction != 8 && keyCode != fireCode) {
                    if (keyCode == 42) {
                        return 10;
                    }

                    if (keyCode == 35) {
                        return 11;
                    }

                    // Codes -8, 8 and 0 give 19 and '0' gives 20; after that the soft keys give 33
                    // and 34, and anything left gives -111.
                    if (keyCode != -8 && keyCode != 8 && keyCode != 0) {
                        if (keyCode == 48) {
                            return 20;
                        }

                        if (matchSoftLeft(keyCode) == 0) {
                            return 33;
                        }

                        if (matchSoftRight(keyCode) == 0) {
                            return 34;
                        }

                        return -111;
                    }

                    return 19;
                }

                return 18;
            }

            return 15;
        }

        return 12;
    }
}
