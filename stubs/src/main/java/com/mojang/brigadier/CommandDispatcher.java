// Stand-in for Brigadier's CommandDispatcher (the host can't be had from a registry here): it
// parses a command line along the registered tree, runs the command and answers suggestions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Host side: runs one command line. A node whose requirement fails is as if absent.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(input, source, arguments);
        if (node == null || node.getCommand() == null) {
            // Brigadier's own dispatcher reports an unknown command and an incorrect argument with
            // separate messages; this stub uses this single message for both.
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Host side: what may stand in the last, possibly empty, word of the input.
     */
    public List<String> suggest(String input, S source) throws CommandSyntaxException {
        int wordStart = input.lastIndexOf(' ') + 1;
        String partial = input.substring(wordStart);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(input.substring(0, wordStart), source, arguments);
        List<String> suggestions = new ArrayList<>();
        if (node == null) {
            return suggestions;
        }
        for (ArgumentBuilder<S, ?> child : node.getArguments()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().startsWith(partial)) {
                    suggestions.add(literal.getLiteral());
                }
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                @SuppressWarnings("unchecked") // every node of this dispatcher's tree takes sources of type S
                SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                if (provider != null) {
                    CommandContext<S> context = new CommandContext<>(source, arguments);
                    suggestions.addAll(provider.getSuggestions(context, new SuggestionsBuilder()).join().getList());
                }
            }
        }
        return suggestions;
    }

    private ArgumentBuilder<S, ?> walk(String input, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        for (Token token : tokenize(input)) {
            node = match(node.getArguments(), token, source, arguments);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> children, Token token, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        // A literal that names the word wins over any argument.
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && !token.quoted()
                    && literal.getLiteral().equals(token.text()) && child.getRequirement().test(source)) {
                return child;
            }
        }
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                // Here the first permitted argument takes the word and a parse error throws at
                // once; Brigadier tries each argument child and keeps one that parses.
                arguments.put(argument.getName(), argument.getType().parse(token.text()));
                return child;
            }
        }
        return null;
    }

    /**
     * Splits the line into words and "quoted strings" (with \" and \\ escapes).
     */
    private static List<Token> tokenize(String input) throws CommandSyntaxException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < input.length()) {
            if (input.charAt(i) == ' ') {
                i++;
            } else if (input.charAt(i) == '"') {
                StringBuilder text = new StringBuilder();
                int j = i + 1;
                while (j < input.length() && input.charAt(j) != '"') {
                    // A backslash here escapes any character, whereas Brigadier's string reader
                    // accepts only \" and \\ and throws on any other escape.
                    if (input.charAt(j) == '\\' && j + 1 < input.length()) {
                        j++;
                    }
                    text.append(input.charAt(j++));
                }
                if (j >= input.length()) {
                    throw new CommandSyntaxException("Unclosed quoted string: " + input.substring(i));
                }
                tokens.add(new Token(text.toString(), true));
                i = j + 1;
            } else {
                int end = input.indexOf(' ', i);
                end = end < 0 ? input.length() : end;
                tokens.add(new Token(input.substring(i, end), false));
                i = end;
            }
        }
        return tokens;
    }

    private record Token(String text, boolean quoted) {
    }
}
