package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class SmartWildBattleAI implements BattleAI {
    private static final Random RANDOM = new Random();
    /**
     * Resolved by name at run time, so renaming or moving that class surfaces only when the
     * reflective lookup runs, never at compile time.
     */
    private static final String AI_UTILITY_CLASS = "com.cobblemon.mod.common.battles.ai.strongBattleAI.AIUtility";
    // Reflective handles into Cobblemon's AIUtility and the tables read from it, looked up once on demand.
    private static final Object AI_UTILITY_LOOKUP_LOCK = new Object();
    /**
     * Each handle is volatile so a value written under the lock is visible to later reads on other
     * threads; the fields are separate, so one may be set while another is still null.
     */
    private static volatile boolean aiUtilityLookupAttempted;
    private static volatile Object aiUtilityInstance;
    private static volatile Method aiUtilityDamageMethod;
    private static volatile Method aiUtilityCanAffectStatusMethod;
    private static volatile Method aiUtilityStatusMovesGetterMethod;
    private static volatile Method aiUtilityTypeImmuneAbilitiesGetterMethod;
    private static volatile Method aiUtilityBoostFromMovesGetterMethod;
    private static volatile Map<String, String> cachedStatusMoves;
    private static volatile Map<String, String> cachedTypeImmuneAbilities;
    private static volatile Map<String, Map<Stat, Integer>> cachedBoostFromMoves;
    /**
     * Map.ofEntries and Set.of reject duplicate keys, duplicate elements and nulls with an
     * exception during class initialisation, so adding an id twice to any one table here stops the
     * class from loading. The same id in two different tables is fine.
     */
    private static final Map<String, String> FALLBACK_STATUS_MOVES = Map.ofEntries(
            Map.entry("thunderwave", "paralysis"),
            Map.entry("glare", "paralysis"),
            java.util.Map.entry("nuzzle", "paralysis"),
            java.util.Map.entry("stunspore", "paralysis"),
            java.util.Map.entry("leechseed", "leech"),
            java.util.Map.entry("willowisp", "burn"),
            java.util.Map.entry("poisonpowder", "poison"),
            java.util.Map.entry("poisongas", "poison"),
            java.util.Map.entry("toxic", "toxic"),
            java.util.Map.entry("spore", "sleep"),
            java.util.Map.entry("hypnosis", "sleep"),
            java.util.Map.entry("sing", "sleep"),
            java.util.Map.entry("darkvoid", "sleep")
    );

    /**
     * Ability id to the attacking type it blocks, in the same shape as cachedTypeImmuneAbilities.
     */
    private static final Map<String, String> FALLBACK_TYPE_IMMUNE_ABILITIES = Map.ofEntries(
            Map.entry("lightingrod", "electric"),
            Map.entry("lightningrod", "electric"),
            Map.entry("flashfire", "fire"),
            Map.entry("levitate", "ground"),
            Map.entry("sapsipper", "grass"),
            Map.entry("motordrive", "electric"),
            Map.entry("stormdrain", "water"),
            Map.entry("voltabsorb", "electric"),
            Map.entry("waterabsorb", "water"),
            Map.entry("dryskin", "water"),
            java.util.Map.entry("immunity", "poison"),
            Map.entry("wellbakedbody", "fire"),
            Map.entry("eartheater", "ground")
    );

    /**
     * Keyed by attacking type; the value holds the defending types that take no damage from it,
     * e.g. an electric move against a ground type.
     */
    private static final Map<String, Set<String>> FALLBACK_TYPE_IMMUNITIES = Map.ofEntries(
            java.util.Map.entry("normal", java.util.Set.of("ghost")),
                    java.util.Map.entry("fighting", java.util.Set.of("ghost")),
                    java.util.Map.entry("poison", java.util.Set.of("steel")),
                    java.util.Map.entry("ground", java.util.Set.of("flying")),
                    java.util.Map.entry("psychic", java.util.Set.of("dark")),
                    java.util.Map.entry("ghost", java.util.Set.of("normal")),
                    java.util.Map.entry("electric", java.util.Set.of("ground")),
                    java.util.Map.entry("dragon", java.util.Set.of("fairy"))
    );

    /**
     * Separates a target that takes no damage from one that only cannot receive the status; NONE
     * means neither applies.
     */
    private enum ImmuneReason {
        NONE,
        DAMAGE_IMMUNE,
        STATUS_IMMUNE
    }

    /**
     * Holds both the short and the long spelling of each major status, so a match succeeds
     * whichever form a status string arrives in.
     */
    private static final java.util.Set<String> NON_VOLATILE_STATUS_KEYS = java.util.Set.of(
            "brn",
            "burn",
            "par",
            "paralysis",
            "slp",
            "sleep",
            "psn",
            "poison",
            "tox",
            "toxic",
            "frz",
            "freeze"
    );

    public enum StrategyProfile {
        DEFAULT,
        BOSS
    }

    /**
     * Holds every trap move id plus the generic partial-trap names, so an effect matches whether
     * it is named after the move or after the trapping state.
     */
    private static final java.util.Set<String> INFESTATION_EFFECT_CONTEXTS = java.util.Set.of(
            "infestation",
            "partiallytrapped",
            "partiallytrappinglock",
            "bind",
            "wrap",
            "firespin",
            "whirlpool",
            "clamp",
            "sandtomb",
            "magmastorm",
            "snaptrap",
            "thundercage"
    );

    private static final java.util.Set<String> SMACKDOWN_EFFECT_CONTEXTS = java.util.Set.of(
            "smackdown",
            "grounded"
    );

    private static final java.util.Set<String> LINGERING_TRAP_MOVE_IDS = java.util.Set.of(
            "infestation",
            "whirlpool",
            "sandtomb",
            "wrap",
            "bind",
            "firespin",
            "clamp",
            "magmastorm",
            "snaptrap",
            "thundercage"
    );

    private static final java.util.Set<String> GROUNDING_EFFECT_MOVE_IDS = java.util.Set.of(
            "smackdown"
    );

    /**
     * These compare the user's weight against the target's, while TARGET_WEIGHT_DAMAGE_MOVES
     * depend on the target's weight alone.
     */
    private static final java.util.Set<String> WEIGHT_RATIO_DAMAGE_MOVES = java.util.Set.of(
            "heatcrash",
            "heavyslam"
    );

    private static final java.util.Set<String> TARGET_WEIGHT_DAMAGE_MOVES = java.util.Set.of(
            "grassknot",
            "lowkick"
    );

    private static final java.util.Set<String> FIXED_DAMAGE_MOVE_IDS = java.util.Set.of(
            "dragonrage",
            "endeavor",
            "finalgambit",
            "naturesmadness",
            "nightshade",
            "ruination",
            "seismictoss",
            "sonicboom",
            "superfang"
    );

    private static final java.util.Set<String> REACTIVE_DAMAGE_MOVE_IDS = java.util.Set.of(
            "counter",
            "metalburst",
            "mirrorcoat"
    );

    private static final java.util.Set<String> PUNCHING_MOVE_IDS = java.util.Set.of(
            "bulletpunch",
            "cometpunch",
            "drainpunch",
            "dynamicpunch",
            "firepunch",
            "focuspunch",
            "hammerarm",
            "icepunch",
            "machpunch",
            "megapunch",
            "plasmafists",
            "poweruppunch",
            "shadowpunch",
            "skyuppercut",
            "thunderpunch"
    );

    private static final java.util.Set<String> BITE_MOVE_IDS = java.util.Set.of(
            "bite",
            "crunch",
            "firefang",
            "fishiousrend",
            "hyperfang",
            "icefang",
            "jawlock",
            "poisonfang",
            "psychicfangs",
            "superfang",
            "thunderfang"
    );

    private static final java.util.Set<String> PULSE_MOVE_IDS = java.util.Set.of(
            "aurasphere",
            "darkpulse",
            "dragonpulse",
            "originpulse",
            "terrainpulse",
            "waterpulse"
    );

    private static final java.util.Set<String> SLICING_MOVE_IDS = java.util.Set.of(
            "airslash",
            "bitterblade",
            "ceaselessedge",
            "cut",
            "furycutter",
            "kowtowcleave",
            "leafblade",
            "nightslash",
            "psychocut",
            "razorshell",
            "sacredsword",
            "slash",
            "solarblade",
            "stoneaxe",
            "xscissor"
    );

    private static final java.util.Set<String> SOUND_MOVE_IDS = java.util.Set.of(
            "alluringvoice",
            "boomburst",
            "bugbuzz",
            "chatter",
            "clangoroussoul",
            "clangingscales",
            "disarmingvoice",
            "echoedvoice",
            "grasswhistle",
            "growl",
            "healbell",
            "howl",
            "hypervoice",
            "metallicnoise",
            "metalsound",
            "nobleroar",
            "overdrive",
            "partingshot",
            "perishsong",
            "psychicnoise",
            "relicsong",
            "roar",
            "round",
            "screech",
            "sing",
            "snarl",
            "snore",
            "sparklingaria",
            "supersonic",
            "torchsong",
            "uproar"
    );

    private static final java.util.Set<String> RECKLESS_MOVE_IDS = java.util.Set.of(
            "bravebird",
            "chloroblast",
            "doubleedge",
            "flareblitz",
            "headsmash",
            "highjumpkick",
            "jumpkick",
            "lightofruin",
            "submission",
            "takedown",
            "volttackle",
            "wavecrash",
            "wildcharge",
            "woodhammer"
    );

    private static final java.util.Set<String> BULLETPROOF_MOVE_IDS = java.util.Set.of(
            "acidspray",
            "aurasphere",
            "beakblast",
            "bulletseed",
            "eggbomb",
            "electroball",
            "energyball",
            "focusblast",
            "gyroball",
            "iceball",
            "magnetbomb",
            "mistball",
            "mudbomb",
            "octazooka",
            "pollenpuff",
            "rockwrecker",
            "seedbomb",
            "shadowball",
            "sludgebomb",
            "weatherball",
            "zapcannon"
    );

    private static final java.util.Set<String> SETUP_UTILITY_MOVES = java.util.Set.of(
            "swordsdance",
            "dragondance",
            "nastyplot",
            "calmmind",
            "quiverdance",
            "shellsmash",
            "bulkup",
            "coil",
            "curse",
            "irondefense",
            "amnesia",
            "agility",
            "rockpolish",
            "cosmicpower",
            "growth",
            "workup",
            "honeclaws",
            "howl",
            "noretreat",
            "bellydrum",
            "shiftgear"
    );

    private static final java.util.Set<String> RECOVERY_UTILITY_MOVES = java.util.Set.of(
            "painsplit",
            "recover",
            "roost",
            "slackoff",
            "softboiled",
            "moonlight",
            "morningsun",
            "synthesis",
            "shoreup",
            "milkdrink",
            "rest",
            "wish",
            "lifedew",
            "healorder",
            "strengthsap"
    );

    private static final java.util.Set<String> STATUS_CURE_UTILITY_MOVES = java.util.Set.of(
            "refresh",
            "healbell",
            "aromatherapy"
    );

    /**
     * Damaging moves that also cure status, kept apart from the non-damaging ones in
     * STATUS_CURE_UTILITY_MOVES.
     */
    private static final java.util.Set<String> DAMAGING_STATUS_CURE_MOVE_IDS = java.util.Set.of(
            "btsweetness"
    );

    private static final java.util.Set<String> SUBSTITUTE_UTILITY_MOVES = java.util.Set.of(
            "substitute"
    );

    private static final java.util.Set<String> PROTECT_UTILITY_MOVES = java.util.Set.of(
            "protect",
            "detect",
            "kingsshield",
            "spikyshield",
            "banefulbunker",
            "obstruct",
            "silktrap",
            "burningbulwark"
    );

    private static final java.util.Set<String> STATUS_PRESSURE_UTILITY_MOVES = java.util.Set.of(
            "disable",
            "encore",
            "taunt",
            "torment"
    );

    private static final java.util.Set<String> TACTICAL_CONTROL_UTILITY_MOVES = java.util.Set.of(
            "babydolleyes",
            "bulldoze",
            "charm",
            "cottonspore",
            "eerieimpulse",
            "electroweb",
            "faketears",
            "featherdance",
            "flash",
            "growl",
            "icywind",
            "kinesis",
            "leer",
            "lowsweep",
            "metalsound",
            "mudshot",
            "mudslap",
            "nobleroar",
            "rocktomb",
            "sandattack",
            "scaryface",
            "screech",
            "smokescreen",
            "stringshot",
            "tailwhip",
            "tickle"
    );

    /**
     * Every id here is also in TACTICAL_CONTROL_UTILITY_MOVES; this set narrows that one to moves
     * that lower speed.
     */
    private static final java.util.Set<String> SPEED_CONTROL_UTILITY_MOVES = java.util.Set.of(
            "bulldoze",
            "cottonspore",
            "electroweb",
            "icywind",
            "lowsweep",
            "mudshot",
            "rocktomb",
            "scaryface",
            "stringshot"
    );

    /**
     * Signed stage changes applied to the target. Only the non-damaging entries of
     * TACTICAL_CONTROL_UTILITY_MOVES have an entry; damaging ones such as icywind or rocktomb have
     * none.
     */
    private static final Map<String, Map<Stat, Integer>> FALLBACK_TACTICAL_UTILITY_DEBUFFS = Map.ofEntries(
            java.util.Map.entry("babydolleyes", Map.of(Stats.ATTACK, -1)),
                    java.util.Map.entry("charm", Map.of(Stats.ATTACK, -2)),
                    java.util.Map.entry("cottonspore", Map.of(Stats.SPEED, -2)),
                    java.util.Map.entry("eerieimpulse", Map.of(Stats.SPECIAL_ATTACK, -2)),
                    java.util.Map.entry("faketears", Map.of(Stats.SPECIAL_DEFENCE, -2)),
                    java.util.Map.entry("featherdance", Map.of(Stats.ATTACK, -2)),
                    java.util.Map.entry("flash", Map.of(Stats.ACCURACY, -1)),
                    java.util.Map.entry("growl", Map.of(Stats.ATTACK, -1)),
                    java.util.Map.entry("kinesis", Map.of(Stats.ACCURACY, -1)),
                    java.util.Map.entry("leer", Map.of(Stats.DEFENCE, -1)),
                    java.util.Map.entry("metalsound", Map.of(Stats.SPECIAL_DEFENCE, -2)),
                    java.util.Map.entry("nobleroar", Map.of(Stats.ATTACK, -1, Stats.SPECIAL_ATTACK, -1)),
                    java.util.Map.entry("sandattack", Map.of(Stats.ACCURACY, -1)),
                    java.util.Map.entry("scaryface", Map.of(Stats.SPEED, -2)),
                    java.util.Map.entry("screech", Map.of(Stats.DEFENCE, -2)),
                    java.util.Map.entry("smokescreen", Map.of(Stats.ACCURACY, -1)),
                    java.util.Map.entry("stringshot", Map.of(Stats.SPEED, -2)),
                    java.util.Map.entry("tailwhip", Map.of(Stats.DEFENCE, -1)),
                    java.util.Map.entry("tickle", Map.of(Stats.ATTACK, -1, Stats.DEFENCE, -1))
    );

    /**
     * Signed stage changes applied to the user, so values may be negative: shellsmash nets
     * +2+2+2-1-1 = +4 stages. Every id in SETUP_UTILITY_MOVES has an entry, and damaging moves
     * with a self-boost such as flamecharge are included too.
     */
    private static final Map<String, Map<Stat, Integer>> FALLBACK_SETUP_MOVE_BOOSTS = Map.ofEntries(
            java.util.Map.entry("agility", Map.of(Stats.SPEED, 2)),
                    java.util.Map.entry("amnesia", Map.of(Stats.SPECIAL_DEFENCE, 2)),
                    java.util.Map.entry("aquastep", Map.of(Stats.SPEED, 1)),
                    java.util.Map.entry("bellydrum", Map.of(Stats.ATTACK, 6)),
                    java.util.Map.entry("bulkup", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1)),
                    java.util.Map.entry("calmmind", Map.of(Stats.SPECIAL_ATTACK, 1, Stats.SPECIAL_DEFENCE, 1)),
                    java.util.Map.entry("coil", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.ACCURACY, 1)),
                    java.util.Map.entry("cosmicpower", Map.of(Stats.DEFENCE, 1, Stats.SPECIAL_DEFENCE, 1)),
                    java.util.Map.entry("curse", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.SPEED, -1)),
                    java.util.Map.entry("dragondance", Map.of(Stats.ATTACK, 1, Stats.SPEED, 1)),
                    java.util.Map.entry("flamecharge", Map.of(Stats.SPEED, 1)),
                    java.util.Map.entry("growth", Map.of(Stats.ATTACK, 1, Stats.SPECIAL_ATTACK, 1)),
                    java.util.Map.entry("honeclaws", Map.of(Stats.ATTACK, 1, Stats.ACCURACY, 1)),
                    java.util.Map.entry("howl", Map.of(Stats.ATTACK, 1)),
                    java.util.Map.entry("irondefense", Map.of(Stats.DEFENCE, 2)),
                    java.util.Map.entry("nastyplot", Map.of(Stats.SPECIAL_ATTACK, 2)),
                    java.util.Map.entry("noretreat", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.SPECIAL_ATTACK, 1, Stats.SPECIAL_DEFENCE, 1, Stats.SPEED, 1)),
                    java.util.Map.entry("poweruppunch", Map.of(Stats.ATTACK, 1)),
                    java.util.Map.entry("quiverdance", Map.of(Stats.SPECIAL_ATTACK, 1, Stats.SPECIAL_DEFENCE, 1, Stats.SPEED, 1)),
                    java.util.Map.entry("rapidspin", Map.of(Stats.SPEED, 1)),
                    java.util.Map.entry("rockpolish", Map.of(Stats.SPEED, 2)),
                    java.util.Map.entry("shellsmash", Map.of(Stats.ATTACK, 2, Stats.DEFENCE, -1, Stats.SPECIAL_ATTACK, 2, Stats.SPECIAL_DEFENCE, -1, Stats.SPEED, 2)),
                    java.util.Map.entry("shiftgear", Map.of(Stats.ATTACK, 1, Stats.SPEED, 2)),
                    java.util.Map.entry("swordsdance", Map.of(Stats.ATTACK, 2)),
                    java.util.Map.entry("torchsong", Map.of(Stats.SPECIAL_ATTACK, 1)),
                    java.util.Map.entry("trailblaze", Map.of(Stats.SPEED, 1)),
                    java.util.Map.entry("workup", Map.of(Stats.ATTACK, 1, Stats.SPECIAL_ATTACK, 1))
    );

    private static final Set<String> FIELD_SETUP_UTILITY_MOVES = Set.of(
            "tailwind",
            "trickroom",
            "auroraveil",
            "lightscreen",
            "reflect",
            "mudsport",
            "watersport"
    );

    private static final Set<String> ENTRY_HAZARD_MOVE_IDS = Set.of(
            "spikes",
            "stealthrock",
            "stickyweb",
            "toxicspikes"
    );

    private static final Set<String> HAZARD_REMOVAL_MOVE_IDS = Set.of(
            "defog",
            "rapidspin",
            "tidyup",
            "courtchange",
            "mortalspin"
    );

    private static final Set<String> WEATHER_SETUP_MOVE_IDS = Set.of(
            "sunnyday",
            "raindance",
            "sandstorm",
            "snowscape"
    );

    private static final Set<String> TERRAIN_SETUP_MOVE_IDS = Set.of(
            "electricterrain",
            "grassyterrain",
            "mistyterrain",
            "psychicterrain"
    );

    /**
     * Overlaps RECKLESS_MOVE_IDS without matching it; each set is checked on its own.
     */
    private static final Set<String> HIGH_RECOIL_MOVE_IDS = Set.of(
            "bravebird",
            "chloroblast",
            "doubleedge",
            "explosion",
            "finalgambit",
            "flareblitz",
            "headsmash",
            "headcharge",
            "lightofruin",
            "selfdestruct",
            "steelbeam",
            "submission",
            "takedown",
            "volttackle",
            "wavecrash",
            "wildcharge",
            "woodhammer"
    );

    private static final Set<String> RECHARGE_MOVE_IDS = Set.of(
            "blastburn",
            "eternabeam",
            "frenzyplant",
            "gigaimpact",
            "hydrocannon",
            "hyperbeam",
            "meteorassault",
            "prismaticlaser",
            "rockwrecker",
            "roaroftime"
    );

    private static final Set<String> TWO_TURN_MOVE_IDS = Set.of(
            "bounce",
            "dig",
            "dive",
            "fly",
            "geomancy",
            "phantomforce",
            "razorwind",
            "shadowforce",
            "skullbash",
            "solarbeam",
            "solarblade"
    );

    /**
     * Every key of FIXED_MULTI_HIT_COUNTS and every id in VARIABLE_MULTI_HIT_MOVE_IDS is also
     * listed here; keep all three in step when adding a move.
     */
    private static final Set<String> MULTI_HIT_MOVE_IDS = Set.of(
            "armthrust",
            "barrage",
            "bonemerang",
            "bonerush",
            "bulletseed",
            "cometpunch",
            "doublehit",
            "doubleironbash",
            "doublekick",
            "dragondarts",
            "dualchop",
            "dualwingbeat",
            "doubleslap",
            "furyattack",
            "furyswipes",
            "geargrind",
            "iciclespear",
            "pinmissile",
            "populationbomb",
            "rockblast",
            "scale shot",
            "scaleshot",
            "spikecannon",
            "surgingstrikes",
            "tailslap",
            "tripleaxel",
            "triplekick",
            "twineedle",
            "watershuriken"
    );

    /**
     * Disjoint from the keys of FIXED_MULTI_HIT_COUNTS; these hit a varying number of times, so
     * they carry no fixed count.
     */
    private static final Set<String> VARIABLE_MULTI_HIT_MOVE_IDS = Set.of(
            "armthrust",
            "barrage",
            "bonerush",
            "bulletseed",
            "cometpunch",
            "doubleslap",
            "furyattack",
            "furyswipes",
            "iciclespear",
            "pinmissile",
            "rockblast",
            "scaleshot",
            "spikecannon",
            "tailslap",
            "watershuriken"
    );

    /**
     * Exact hit counts stored as doubles, e.g. 3.0 for triplekick means three hits per use.
     */
    private static final Map<String, Double> FIXED_MULTI_HIT_COUNTS = Map.ofEntries(
            java.util.Map.entry("bonemerang", 2.0),
                    java.util.Map.entry("doublehit", 2.0),
                    java.util.Map.entry("doubleironbash", 2.0),
                    java.util.Map.entry("doublekick", 2.0),
                    java.util.Map.entry("dragondarts", 2.0),
                    java.util.Map.entry("dualchop", 2.0),
                    java.util.Map.entry("dualwingbeat", 2.0),
                    java.util.Map.entry("geargrind", 2.0),
                    java.util.Map.entry("twineedle", 2.0),
                    java.util.Map.entry("surgingstrikes", 3.0),
                    java.util.Map.entry("tripleaxel", 3.0),
                    java.util.Map.entry("triplekick", 3.0)
    );

    private static final Set<String> FLINCH_MOVE_IDS = Set.of(
            "airslash",
            "astonish",
            "bite",
            "darkpulse",
            "extrasensory",
            "fakeout",
            "headbutt",
            "hyperfang",
            "icefang",
            "iciclecrash",
            "ironhead",
            "needlearm",
            "rockslide",
            "stomp",
            "twister",
            "waterfall",
            "zenheadbutt"
    );

    /**
     * Each of these lowers the target's speed on every hit, not just on a chance roll.
     */
    private static final Set<String> GUARANTEED_SPEED_DROP_DAMAGE_MOVES = Set.of(
            "bulldoze",
            "electroweb",
            "glaciate",
            "icywind",
            "lowsweep",
            "mudshot",
            "rocktomb"
    );

    private static final Set<String> ATTACK_DROP_DAMAGE_MOVES = Set.of(
            "breakingswipe",
            "chillingwater",
            "lunge",
            "tropkick"
    );

    private static final Set<String> SPECIAL_ATTACK_DROP_DAMAGE_MOVES = Set.of(
            "mysticalfire",
            "skittersmack",
            "snarl",
            "spiritbreak",
            "strugglebug"
    );

    private static final Set<String> SPECIAL_DEFENCE_DROP_DAMAGE_MOVES = Set.of(
            "appleacid"
    );

    /**
     * Damaging moves that may raise the user's stats only on a chance roll.
     */
    private static final Set<String> PROC_SELF_BOOST_MOVE_IDS = Set.of(
            "ancientpower",
            "chargebeam",
            "fierydance",
            "metalclaw",
            "ominouswind",
            "silverwind"
    );

    /**
     * Damaging moves that may inflict a status only on a chance roll.
     */
    private static final Set<String> PROC_STATUS_MOVE_IDS = Set.of(
            "blizzard",
            "bodyslam",
            "discharge",
            "firefang",
            "flamethrower",
            "icebeam",
            "icefang",
            "lavaplume",
            "poisonjab",
            "scald",
            "sludgebomb",
            "thunder",
            "thunderbolt",
            "thunderfang",
            "triattack"
    );

    /**
     * Uses the user's defence in place of its attack.
     */
    private static final Set<String> BODY_PRESS_MOVE_IDS = Set.of("bodypress");

    /**
     * Uses the target's attack in place of the user's.
     */
    private static final Set<String> FOUL_PLAY_MOVE_IDS = Set.of("foulplay");

    /**
     * Special moves that are resolved against the target's physical defence.
     */
    private static final Set<String> SPECIAL_VS_DEFENCE_MOVE_IDS = Set.of(
            "psyshock",
            "psystrike",
            "secretsword"
    );

    private record MoveChoice(String moveId, String targetPnx, double score) {
    }

    /**
     * Unlike MoveChoice, the target here may be null. The score parts are kept apart from
     * finalScore so each bias and penalty can be inspected on its own.
     */
    private record CandidateDebug(
            String moveId,
            @Nullable String targetPnx,
            double finalScore,
            double baseScore,
            double statusBias,
            double procBias,
            double repeatPenalty,
            double effectPenalty,
            ImmuneReason immuneReason,
            boolean hardImmune
    ) {
    }

}
