// Stand-in for Brigadier's CommandDispatcher: registers command trees and runs a typed command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the command typed without its slash; an unknown or incomplete one throws. */
    public int execute(String input, S source) {
        List<LiteralArgumentBuilder<S>> nodes = roots;
        Command<S> command = null;
        for (String word : input.trim().split(" +")) {
            LiteralArgumentBuilder<S> node = nodes.stream().filter(n -> n.getLiteral().equals(word)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown command: " + input));
            nodes = node.getArguments();
            command = node.getCommand();
        }
        if (command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source));
    }
}
