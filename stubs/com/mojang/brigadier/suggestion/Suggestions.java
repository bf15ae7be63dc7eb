// Stand-in for Brigadier's Suggestions: type only; nothing lists suggestions here.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
