/*
 * Runs the crew command and its tab completion, leaving all crew state to CrewManager and telling
 * the affected players the outcome. Help works from any sender; every other use needs a Player. A
 * first word that is not a subcommand is treated as a crew name: it shows the player's own crew or
 * creates a new one. Text comes from the "messages." keys of ChatMessage.yml through message(),
 * and every line goes out through send(), which adds the prefix.
 */
package com.torvivik.rprobbery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class CrewCommand implements CommandExecutor, TabCompleter {
    private final RPRobbery plugin;

    public CrewCommand(RPRobbery plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Help is handled before the Player check, so the console can read it too.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            help(sender);
            return true;
        }

        if (!(sender instanceof Player player)) {
            send(sender, "&cThis command can only be used in-game.");
            return true;
        }

        CrewManager crews = plugin.getCrewManager();
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Any first word outside this list is treated as a crew name.
        if (!List.of("create", "invite", "join", "leave", "kick", "info", "crew", "disband", "help").contains(sub)) {
            // A bare argument is either the player's own crew name or a new crew name to create
            CrewManager.Crew ownCrew = crews.getCrew(player.getUniqueId());
            // The match ignores case, so a member of "Vault" who types "vault" sees their crew's
            // info instead of trying to create a crew.
            if (ownCrew != null && ownCrew.getName().equalsIgnoreCase(args[0])) {
                showCrewInfo(player, ownCrew);
                return true;
            }

            // Only "start", "item", "link" and "reload" can match here, because the other entries
            // were already caught by the list above. These words are refused as crew names.
            if (List.of("start", "create", "invite", "join", "leave", "kick", "info", "crew", "disband", "help", "item", "link", "reload").contains(sub)) {
                send(player, message("crew-command-reserved"));
                return true;
            }

            // A name may have at most 24 characters, using only letters, digits, underscore and
            // hyphen. For example, "Night_Owls-2" passes, while "Night Owls" fails on the space.
            if (args[0].startsWith("/") || args[0].length() > 24 || !args[0].matches("[A-Za-z0-9_-]+")) {
                send(player, message("crew-name-invalid"));
                return true;
            }
            // Membership is checked before the name, so a player already in a crew gets that
            // message even if the name is taken. create() repeats these checks and returns null
            // when it refuses.
            if (ownCrew != null) {
                send(player, message("crew-already-member"));
                return true;
            }
            if (crews.getCrewByName(args[0]) != null) {
                send(player, message("crew-name-taken"));
                return true;
            }
            CrewManager.Crew created = crews.create(player, args[0]);
            if (created == null) send(player, message("crew-create-failed"));
            else send(player, message("crew-created").replace("{name}", created.getName()));
            return true;
        }

        switch (sub) {
            case "create" -> {
                if (args.length < 2) { send(player, message("crew-create-usage")); return true; }
                // This applies the same length and character rule as a bare crew name.
                if (args[1].length() > 24 || !args[1].matches("[A-Za-z0-9_-]+")) { send(player, message("crew-name-invalid")); return true; }
                if (crews.getCrew(player.getUniqueId()) != null) { send(player, message("crew-already-member")); return true; }
                if (crews.getCrewByName(args[1]) != null) { send(player, message("crew-name-taken")); return true; }
                CrewManager.Crew crew = crews.create(player, args[1]);
                if (crew == null) send(player, message("crew-create-failed"));
                else send(player, "&aCrew &f"+crew.getName()+" &acreated. You are the leader.");
            }
            case "leave" -> {
                CrewManager.Crew crew = crews.getCrew(player.getUniqueId());
                if (crew == null) { send(player, message("crew-not-member")); return true; }
                // A leader who leaves disbands the whole crew. The leader is in the member list,
                // so they also get the disband message.
                if (crew.isLeader(player.getUniqueId())) {
                    for (UUID member : crew.getMembers()) {
                        Player online = Bukkit.getPlayer(member);
                        if (online != null) send(online, message("crew-leader-left-disbanded"));
                    }
                    crews.disband(crew);
                } else {
                    // The player is removed first, and getMembers() is read afterwards, so the
                    // leaver is not among those told.
                    crews.removeMember(crew, player.getUniqueId());
                    send(player, message("crew-left"));
                    for (UUID member : crew.getMembers()) {
                        Player online = Bukkit.getPlayer(member);
                        if (online != null) send(online, "&e"+player.getName()+" left the crew.");
                    }
                }
            }
            case "invite" -> {
                if (args.length < 2) { send(player, message("crew-invite-usage")); return true; }
                // getPlayerExact needs the full name of a player who is online.
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) { send(player, message("crew-player-offline")); return true; }
                CrewManager.Crew crew = crews.getCrew(player.getUniqueId());
                if (crew == null || !crew.isLeader(player.getUniqueId())) { send(player, message("crew-leader-invite-only")); return true; }
                // invite() refuses a target who is already in a crew or is the leader. A new
                // invitation replaces any earlier one held by the same target.
                if (!crews.invite(player, target)) { send(player, message("crew-invite-invalid")); return true; }
                send(player, message("crew-invite-sent").replace("{player}", target.getName()));
                // The target must pass the leader's name to join, since join looks up the
                // invitation by that leader.
                send(target, "&e"+player.getName()+" invited you to their crew. Use &f/robbery join "+player.getName()+"&e to accept.");
            }
            case "join" -> {
                if (args.length < 2) { send(player, message("crew-join-usage")); return true; }
                Player leader = Bukkit.getPlayerExact(args[1]);
                if (leader == null) { send(player, message("crew-leader-offline")); return true; }
                // This succeeds only with an unexpired invitation from this leader, while the
                // leader still leads a crew that has room.
                if (!crews.join(player, leader)) { send(player, message("crew-join-invalid")); return true; }
                send(player, message("crew-joined").replace("{leader}", leader.getName()));
                send(leader, message("crew-member-joined-leader").replace("{player}", player.getName()));
                // After a successful join the player belongs to the crew, so getCrew returns
                // non-null here. The joiner and the leader already have their own messages, so the
                // loop skips them.
                for (UUID member : crews.getCrew(player.getUniqueId()).getMembers()) {
                    Player online = Bukkit.getPlayer(member);
                    if (online != null && !online.getUniqueId().equals(player.getUniqueId()) && !online.getUniqueId().equals(leader.getUniqueId())) {
                        send(online, message("crew-member-joined").replace("{player}", player.getName()));
                    }
                }
            }
            case "kick" -> {
                if (args.length < 2) { send(player, message("crew-kick-usage")); return true; }
                CrewManager.Crew crew = crews.getCrew(player.getUniqueId());
                if (crew == null || !crew.isLeader(player.getUniqueId())) { send(player, message("crew-leader-kick-only")); return true; }
                Player target = Bukkit.getPlayerExact(args[1]);
                // The target must be online, in this very crew (getCrew returns the same object),
                // and not the leader. A member who is offline cannot be kicked by name here.
                if (target == null || crews.getCrew(target.getUniqueId()) != crew || target.getUniqueId().equals(crew.getLeader())) {
                    send(player, message("crew-kick-invalid"));
                    return true;
                }
                crews.removeMember(crew, target.getUniqueId());
                send(player, message("crew-kick-success").replace("{player}", target.getName()));
                send(target, message("crew-kicked"));
            }
            case "disband" -> {
                CrewManager.Crew crew = crews.getCrew(player.getUniqueId());
                if (crew == null || !crew.isLeader(player.getUniqueId())) { send(player, message("crew-disband-leader-only")); return true; }
                // Every online member, the leader included, is told before the crew is removed.
                for (UUID member : crew.getMembers()) {
                    Player online = Bukkit.getPlayer(member);
                    if (online != null) send(online, message("crew-disbanded"));
                }
                crews.disband(crew);
            }
            // "crew" is an alias for "info".
            case "info", "crew" -> {
                CrewManager.Crew crew = crews.getCrew(player.getUniqueId());
                if (crew == null) { send(player, message("crew-not-member")); return true; }
                showCrewInfo(player, crew);
            }
            default -> help(sender);
        }
        return true;
    }

    private void showCrewInfo(Player player, CrewManager.Crew crew) {
        // getName() can be null for a player the server has never seen, so the leader's UUID is
        // shown instead.
        OfflinePlayer leader = Bukkit.getOfflinePlayer(crew.getLeader());
        send(player, message("crew-info-title").replace("{name}", crew.getName()));
        send(player, "&7Leader: &f"+(leader.getName() == null ? crew.getLeader() : leader.getName()));
        // The count includes the leader, who is always in the member list.
        send(player, message("crew-info-members").replace("{count}", String.valueOf(crew.getMemberCount())));
        for (UUID member : crew.getMembers()) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(member);
            String name = offline.getName() == null ? member.toString() : offline.getName();
            send(player, "&8- &f" + name + (member.equals(crew.getLeader()) ? " &6(Leader)" : ""));
        }
    }

    private void help(CommandSender sender) {
        send(sender, message("crew-help-title"));
        send(sender, message("crew-help-create"));
        send(sender, message("crew-help-info"));
        send(sender, message("crew-help-crew"));
        send(sender, message("crew-help-leave"));
        send(sender, message("crew-help-name"));
        send(sender, message("crew-help-invite"));
        send(sender, message("crew-help-join"));
        send(sender, message("crew-help-kick"));
        send(sender, message("crew-help-disband"));
    }

    /**
     * Returns the message without the prefix, which send() adds. A missing key shows "Missing
     * message: <key>" instead of failing.
     */
    private String message(String key) {
        return plugin.getConfigManager().getMessages().getString("messages." + key, "&cMissing message: " + key);
    }

    /**
     * Prepends the configured prefix, or the default one, to any text, including text returned by
     * message(), and translates the '&' codes of both.
     */
    private void send(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfigManager().getMessages().getString("messages.prefix", "&8[&cRP Robbery&8] ") + message));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first word, the subcommands are offered. A player who has no crew is also
        // offered every existing crew name. distinct() drops repeats, and the match is a prefix
        // test that ignores case; for example, "in" matches both "invite" and "info".
        if (args.length == 1) {
            List<String> values = new ArrayList<>(List.of("create", "invite", "join", "leave", "kick", "info", "crew", "disband", "help"));
            if (sender instanceof Player player && plugin.getCrewManager().getCrew(player.getUniqueId()) == null) {
                for (CrewManager.Crew crew : plugin.getCrewManager().getAllCrews()) values.add(crew.getName());
            }
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return values.stream().distinct().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
        }
        // For invite, join and kick, the second word completes to any online player whose name
        // starts with the typed text, whether or not they are in a crew.
        if (args.length == 2 && List.of("invite", "join", "kick").contains(args[0].toLowerCase(Locale.ROOT))) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) names.add(player.getName());
            return names;
        }
        return List.of();
    }
}
