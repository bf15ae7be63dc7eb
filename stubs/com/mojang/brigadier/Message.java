// Stand-in for Brigadier's Message: text with a plain rendering.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
