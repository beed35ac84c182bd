package com.torvivik.rprobbery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CrewTest extends ServerHarness {

    @Test
    void crewIsCreatedJoinedShownCompletedAndKeptAcrossRestart() throws Exception {
        start();
        crew();
        run("as Bob robbery bandits", "tab Alice robbery ", "tab Alice robbery start ", "tab Alice robbery invite B", "as Alice robbery help");
        assertSaw("[Alice] [RP Robbery] Crew Bandits created. You are the leader.", "[Bob] [RP Robbery] You joined the crew of Alice.",
                "[Alice] [RP Robbery] Bob joined your crew.", "[Bob] [RP Robbery] Crew Bandits", "[Bob] [RP Robbery] Leader: Alice",
                "[Bob] [RP Robbery] Members (2):", "[Bob] [RP Robbery] - Bob",
                "[tab] create, invite, join, leave, kick, info, crew, disband, help, item, link, start, reload", "[tab] bank", "[tab] Bob",
                "[Alice] [RP Robbery] Robbery crews", "[Alice] [RP Robbery] Robbery tools");
        restart();
        run("join Alice", "as Alice robbery info");
        assertSaw("Loaded 1 crew(s).", "[Alice] [RP Robbery] Members (2):");
    }

    @Test
    void crewNamesAreChecked() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carol", "as Alice robbery Bandits",
                "as Bob robbery A234567890123456789012345", "as Bob robbery bad!name", "as Bob robbery create bad.name", "as Bob robbery create",
                "as Bob robbery BANDITS", "as Alice robbery Other", "as Alice robbery create Other", "as Carol robbery A23456789012345678901234",
                "console robbery Bandits");
        assertEquals(3, count("[Bob] [RP Robbery] Crew names are 1 to 24"));
        assertEquals(2, count("[Alice] [RP Robbery] You are already in a crew."));
        assertSaw("[Bob] [RP Robbery] Usage: /robbery create <name>", "[Bob] [RP Robbery] A crew with that name already exists.",
                "[Carol] [RP Robbery] Crew A23456789012345678901234 created.", "[console] [RP Robbery] This command can only be used in-game.");
    }

    @Test
    void invitationsExpireNameTheirLeaderAndRespectTheCap() throws Exception {
        write("config.yml", "crew:\n  invite-timeout-seconds: -1\n");
        start();
        run("join Alice", "join Bob", "join Carol", "join Dave", "as Alice robbery create Bandits", "as Carol robbery create Solo",
                "as Alice robbery invite Bob", "as Bob robbery join Alice");
        assertSaw("[Bob] [RP Robbery] You have no valid invitation");
        write("config.yml", "crew:\n  max-members: 1\n");
        run("console robbery reload", "as Alice robbery invite Bob", "as Bob robbery join Carol", "as Bob robbery join Alice");
        assertEquals(3, count("[Bob] [RP Robbery] You have no valid invitation"));
        run("as Alice robbery invite Carol", "as Bob robbery invite Dave", "as Alice robbery invite Bob", "as Bob robbery join Alice",
                "as Alice robbery invite Dave", "as Dave robbery join Alice");
        assertSaw("[Alice] [RP Robbery] That player cannot be invited.", "[Bob] [RP Robbery] Only a crew leader can invite players.",
                "[Bob] [RP Robbery] You joined the crew of Alice.", "[Dave] [RP Robbery] You have no valid invitation");
        run("as Alice robbery kick Bob", "as Dave robbery join Alice");
        assertSaw("[Bob] [RP Robbery] You have been removed from the crew.", "[Dave] [RP Robbery] You joined the crew of Alice.");
    }

    @Test
    void membersLeaveAndAreKickedAndLeadersDisband() throws Exception {
        start();
        crew();
        run("join Carol", "as Carol robbery create Solo", "as Bob robbery kick Alice", "as Alice robbery kick Carol", "as Bob robbery disband",
                "as Bob robbery leave", "as Alice robbery leave", "as Alice robbery info", "as Carol robbery disband", "as Carol robbery info");
        assertSaw("[Bob] [RP Robbery] Only the crew leader can remove members.", "[Alice] [RP Robbery] That player is not a member of your crew.",
                "[Bob] [RP Robbery] Only the crew leader can disband the crew.", "[Bob] [RP Robbery] You left the crew.",
                "[Alice] [RP Robbery] Bob left the crew.", "[Alice] [RP Robbery] The leader left, so the crew has been disbanded.",
                "[Alice] [RP Robbery] You are not in a crew.", "[Carol] [RP Robbery] Your crew has been disbanded.", "[Carol] [RP Robbery] You are not in a crew.");
    }

    @Test
    void quittingRemovesAMemberAndDisbandsALeadersCrewAndRobbery() throws Exception {
        start();
        robbery();
        run("join Carol", "join Dave", "as Carol robbery create Solo", "as Carol robbery invite Dave", "as Dave robbery join Carol",
                "quit Dave", "as Carol robbery info", "quit Alice", "as Bob robbery info");
        assertSaw("[Carol] [RP Robbery] Members (1):", "[Bob] [RP Robbery] The crew leader left. The robbery has been cancelled.",
                "[Bob] [RP Robbery] ROBBERY LOST", "[Bob] [RP Robbery] You are not in a crew.");
    }
}
