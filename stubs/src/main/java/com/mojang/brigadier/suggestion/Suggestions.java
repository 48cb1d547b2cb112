// Stand-in for Brigadier's Suggestions (the host can't be had from a registry here).
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
