package com.github.ralvivel.wildbattleapi.impl.ai;
import com.cobblemon.mod.common.api.abilities.Ability;
import com.cobblemon.mod.common.api.battles.interpreter.BattleContext;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.PassActionResponse;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.ShowdownPokemon;
import com.cobblemon.mod.common.battles.Targetable;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleHealthChangePacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.github.ralvivel.wildbattleapi.WildBattleAPIMod;
import com.github.ralvivel.wildbattleapi.config.WildBattleAPIConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Move picker for wild battles: each usable move is scored against each possible target and the
 * highest total is sent. The instance is stateful because the fields below carry memory from one
 * choose call to the next.
 */
public class SmartWildBattleAI implements BattleAI {
    /**
     * Shared by all instances. In this class it is only used to break score ties.
     */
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
            Map.entry("nuzzle", "paralysis"),
            Map.entry("stunspore", "paralysis"),
            Map.entry("leechseed", "leech"),
            Map.entry("willowisp", "burn"),
            Map.entry("poisonpowder", "poison"),
            Map.entry("poisongas", "poison"),
            Map.entry("toxic", "toxic"),
            Map.entry("spore", "sleep"),
            Map.entry("hypnosis", "sleep"),
            Map.entry("sing", "sleep"),
            Map.entry("darkvoid", "sleep")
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
            Map.entry("immunity", "poison"),
            Map.entry("wellbakedbody", "fire"),
            Map.entry("eartheater", "ground")
    );

    /**
     * Keyed by attacking type; the value holds the defending types that take no damage from it,
     * e.g. an electric move against a ground type.
     */
    private static final Map<String, Set<String>> FALLBACK_TYPE_IMMUNITIES = Map.ofEntries(
            Map.entry("normal", Set.of("ghost")),
            Map.entry("fighting", Set.of("ghost")),
            Map.entry("poison", Set.of("steel")),
            Map.entry("ground", Set.of("flying")),
            Map.entry("psychic", Set.of("dark")),
            Map.entry("ghost", Set.of("normal")),
            Map.entry("electric", Set.of("ground")),
            Map.entry("dragon", Set.of("fairy"))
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
    private static final Set<String> NON_VOLATILE_STATUS_KEYS = Set.of(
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
    private static final Set<String> INFESTATION_EFFECT_CONTEXTS = Set.of(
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
    /**
     * Volatile ids that force a target onto the ground for immunity and terrain checks.
     */
    private static final Set<String> SMACKDOWN_EFFECT_CONTEXTS = Set.of("smackdown", "grounded");
    /**
     * These are move ids, compared against normalizeKey of a move id. Entries must stay in that
     * lowercase, separator-free form to match.
     */
    private static final Set<String> LINGERING_TRAP_MOVE_IDS = Set.of(
            "infestation", "whirlpool", "sandtomb", "wrap", "bind",
            "firespin", "clamp", "magmastorm", "snaptrap", "thundercage"
    );

    private static final Set<String> GROUNDING_EFFECT_MOVE_IDS = Set.of(
            "smackdown"
    );

    /**
     * These compare the user's weight against the target's, while TARGET_WEIGHT_DAMAGE_MOVES
     * depend on the target's weight alone.
     */
    private static final Set<String> WEIGHT_RATIO_DAMAGE_MOVES = Set.of(
            "heatcrash",
            "heavyslam"
    );

    private static final Set<String> TARGET_WEIGHT_DAMAGE_MOVES = Set.of(
            "grassknot",
            "lowkick"
    );
    /**
     * Ids are in the normalizeKey form, lowercase with no separators. Super Fang is also in
     * BITE_MOVE_IDS, so Strong Jaw can still raise its scored power.
     */
    private static final Set<String> FIXED_DAMAGE_MOVE_IDS = Set.of(
            "dragonrage",
            "endeavor",
            "finalgambit",
            "naturesmadness",
            "nightshade",
            "ruination",
            "seismictoss",
            "sonicboom",
            "superfang");

    private static final Set<String> REACTIVE_DAMAGE_MOVE_IDS = Set.of(
            "counter",
            "metalburst",
            "mirrorcoat"
    );

    private static final Set<String> PUNCHING_MOVE_IDS = Set.of(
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

    private static final Set<String> BITE_MOVE_IDS = Set.of(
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

    private static final Set<String> PULSE_MOVE_IDS = Set.of(
            "aurasphere",
            "darkpulse",
            "dragonpulse",
            "originpulse",
            "terrainpulse",
            "waterpulse"
    );

    private static final Set<String> SLICING_MOVE_IDS = Set.of(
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

    private static final Set<String> SOUND_MOVE_IDS = Set.of(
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

    private static final Set<String> RECKLESS_MOVE_IDS = Set.of(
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

    private static final Set<String> BULLETPROOF_MOVE_IDS = Set.of(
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

    private static final Set<String> SETUP_UTILITY_MOVES = Set.of(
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

    /**
     * Entries must match the form normalizeKey produces, since lookups use the normalized id.
     */
    private static final Set<String> RECOVERY_UTILITY_MOVES = Set.of(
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
            "strengthsap");

    private static final Set<String> STATUS_CURE_UTILITY_MOVES = Set.of(
            "refresh",
            "healbell",
            "aromatherapy"
    );

    /**
     * Damaging moves that also cure status, kept apart from the non-damaging ones in
     * STATUS_CURE_UTILITY_MOVES.
     */
    private static final Set<String> DAMAGING_STATUS_CURE_MOVE_IDS = Set.of(
            "btsweetness"
    );

    private static final Set<String> SUBSTITUTE_UTILITY_MOVES = Set.of(
            "substitute"
    );
    /**
     * These are matched against the target's known move ids, while PROTECT_VOLATILE_EFFECT_IDS is
     * matched against active volatile effects. The two sets hold the same ids but are looked up in
     * different places.
     */
    private static final Set<String> PROTECT_UTILITY_MOVES = Set.of(
            "protect",
            "detect",
            "kingsshield",
            "spikyshield",
            "banefulbunker",
            "obstruct",
            "silktrap",
            "burningbulwark");

    private static final Set<String> STATUS_PRESSURE_UTILITY_MOVES = Set.of(
            "disable",
            "encore",
            "taunt",
            "torment"
    );

    private static final Set<String> TACTICAL_CONTROL_UTILITY_MOVES = Set.of(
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
    private static final Set<String> SPEED_CONTROL_UTILITY_MOVES = Set.of(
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
            Map.entry("babydolleyes", Map.of(Stats.ATTACK, -1)),
            Map.entry("charm", Map.of(Stats.ATTACK, -2)),
            Map.entry("cottonspore", Map.of(Stats.SPEED, -2)),
            Map.entry("eerieimpulse", Map.of(Stats.SPECIAL_ATTACK, -2)),
            Map.entry("faketears", Map.of(Stats.SPECIAL_DEFENCE, -2)),
            Map.entry("featherdance", Map.of(Stats.ATTACK, -2)),
            Map.entry("flash", Map.of(Stats.ACCURACY, -1)),
            Map.entry("growl", Map.of(Stats.ATTACK, -1)),
            Map.entry("kinesis", Map.of(Stats.ACCURACY, -1)),
            Map.entry("leer", Map.of(Stats.DEFENCE, -1)),
            Map.entry("metalsound", Map.of(Stats.SPECIAL_DEFENCE, -2)),
            Map.entry("nobleroar", Map.of(Stats.ATTACK, -1, Stats.SPECIAL_ATTACK, -1)),
            Map.entry("sandattack", Map.of(Stats.ACCURACY, -1)),
            Map.entry("scaryface", Map.of(Stats.SPEED, -2)),
            Map.entry("screech", Map.of(Stats.DEFENCE, -2)),
            Map.entry("smokescreen", Map.of(Stats.ACCURACY, -1)),
            Map.entry("stringshot", Map.of(Stats.SPEED, -2)),
            Map.entry("tailwhip", Map.of(Stats.DEFENCE, -1)),
            Map.entry("tickle", Map.of(Stats.ATTACK, -1, Stats.DEFENCE, -1))
    );

    /**
     * Signed stage changes applied to the user, so values may be negative: shellsmash nets
     * +2+2+2-1-1 = +4 stages. Every id in SETUP_UTILITY_MOVES has an entry, and damaging moves
     * with a self-boost such as flamecharge are included too.
     */
    private static final Map<String, Map<Stat, Integer>> FALLBACK_SETUP_MOVE_BOOSTS = Map.ofEntries(
            Map.entry("agility", Map.of(Stats.SPEED, 2)),
            Map.entry("amnesia", Map.of(Stats.SPECIAL_DEFENCE, 2)),
            Map.entry("aquastep", Map.of(Stats.SPEED, 1)),
            Map.entry("bellydrum", Map.of(Stats.ATTACK, 6)),
            Map.entry("bulkup", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1)),
            Map.entry("calmmind", Map.of(Stats.SPECIAL_ATTACK, 1, Stats.SPECIAL_DEFENCE, 1)),
            Map.entry("coil", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.ACCURACY, 1)),
            Map.entry("cosmicpower", Map.of(Stats.DEFENCE, 1, Stats.SPECIAL_DEFENCE, 1)),
            Map.entry("curse", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.SPEED, -1)),
            Map.entry("dragondance", Map.of(Stats.ATTACK, 1, Stats.SPEED, 1)),
            Map.entry("flamecharge", Map.of(Stats.SPEED, 1)),
            Map.entry("growth", Map.of(Stats.ATTACK, 1, Stats.SPECIAL_ATTACK, 1)),
            Map.entry("honeclaws", Map.of(Stats.ATTACK, 1, Stats.ACCURACY, 1)),
            Map.entry("howl", Map.of(Stats.ATTACK, 1)),
            Map.entry("irondefense", Map.of(Stats.DEFENCE, 2)),
            Map.entry("nastyplot", Map.of(Stats.SPECIAL_ATTACK, 2)),
            Map.entry("noretreat", Map.of(Stats.ATTACK, 1, Stats.DEFENCE, 1, Stats.SPECIAL_ATTACK, 1, Stats.SPECIAL_DEFENCE, 1, Stats.SPEED, 1)),
            Map.entry("poweruppunch", Map.of(Stats.ATTACK, 1)),
            Map.entry("quiverdance", Map.of(Stats.SPECIAL_ATTACK, 1, Stats.SPECIAL_DEFENCE, 1, Stats.SPEED, 1)),
            Map.entry("rapidspin", Map.of(Stats.SPEED, 1)),
            Map.entry("rockpolish", Map.of(Stats.SPEED, 2)),
            Map.entry("shellsmash", Map.of(Stats.ATTACK, 2, Stats.DEFENCE, -1, Stats.SPECIAL_ATTACK, 2, Stats.SPECIAL_DEFENCE, -1, Stats.SPEED, 2)),
            Map.entry("shiftgear", Map.of(Stats.ATTACK, 1, Stats.SPEED, 2)),
            Map.entry("swordsdance", Map.of(Stats.ATTACK, 2)),
            Map.entry("torchsong", Map.of(Stats.SPECIAL_ATTACK, 1)),
            Map.entry("trailblaze", Map.of(Stats.SPEED, 1)),
            Map.entry("workup", Map.of(Stats.ATTACK, 1, Stats.SPECIAL_ATTACK, 1))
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
            "populationbomb",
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
            Map.entry("bonemerang", 2.0),
            Map.entry("doublehit", 2.0),
            Map.entry("doubleironbash", 2.0),
            Map.entry("doublekick", 2.0),
            Map.entry("dragondarts", 2.0),
            Map.entry("dualchop", 2.0),
            Map.entry("dualwingbeat", 2.0),
            Map.entry("geargrind", 2.0),
            Map.entry("twineedle", 2.0),
            Map.entry("surgingstrikes", 3.0),
            Map.entry("tripleaxel", 3.0),
            Map.entry("triplekick", 3.0)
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

    /**
     * A null targetPnx means the response is sent without an explicit target.
     */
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
        /**
         * This overrides the generated accessor to carry the nullability annotation. The log
         * output substitutes "-" when the value is null.
         */
        @Nullable
        public String targetPnx() {
            return targetPnx;
        }
    }

    /**
     * Both spellings of each id are listed, so a membership check matches ids with or without the
     * underscore.
     */
    private static final Set<String> CHOICE_ITEM_IDS = Set.of(
        "choiceband",
        "choice_band",
        "choicescarf",
        "choice_scarf",
        "choicespecs",
        "choice_specs"
    );

    /**
     * Holds the same ids as PROTECT_UTILITY_MOVES, but it is matched against the target's active
     * volatile effects rather than against known moves.
     */
    private static final Set<String> PROTECT_VOLATILE_EFFECT_IDS = Set.of(
            "banefulbunker",
            "burningbulwark",
            "detect",
            "kingsshield",
            "obstruct",
            "protect",
            "silktrap",
            "spikyshield"
    );

    /**
     * All durations below are counted in battle turns.
     */
    private static final int LINGERING_TRAP_REQUEST_FALLBACK_TURNS = 5;
    private static final int TERRAIN_REAPPLY_COOLDOWN_TURNS = 5;
    private static final int SCREEN_DURATION_TURNS = 5;
    private static final int SCREEN_LIGHT_CLAY_DURATION_TURNS = 8;
    private static final int TAILWIND_DURATION_TURNS = 4;
    private static final int TRICK_ROOM_DURATION_TURNS = 5;
    private static final int WEATHER_DURATION_TURNS = 5;
    private static final int WEATHER_EXTENDER_DURATION_TURNS = 8;
    private static final int TERRAIN_DURATION_TURNS = 5;
    private static final int TERRAIN_EXTENDER_DURATION_TURNS = 8;
    private static final int FIELD_POWER_DAMPEN_DURATION_TURNS = 5;

    private final StrategyProfile profile;

    /**
     * Source of every weight, threshold and category toggle used in scoring.
     */
    private final WildBattleAPIConfig.AISettings settings;
    private final boolean debugLogMoveScoring;
    private final boolean debugExplainTopChoices;

    /**
     * Starts at full health (1.0). Every health packet delivered to this AI overwrites it,
     * whichever Pokémon the packet concerns.
     */
    private float lastKnownOpponentHpFraction = 1.0F;

    /**
     * These fields persist across turns for this AI instance and drive the repeat and cooldown
     * penalties.
     */
    private String lastSelectedMoveKey = "";

    /**
     * Once this reaches 2, statusOpeningBias adds a repeat bonus that grows with the streak.
     */
    private int sameMoveStreak = 0;
    private String lastBattleIdKey = "";
    private String lastLingeringTrapTargetKey = "";
    /**
     * Integer.MIN_VALUE marks that no lingering-trap move has been recorded yet.
     */
    private int lastLingeringTrapTurn = Integer.MIN_VALUE;
    private String lastTerrainMoveKey = "";
    /**
     * Integer.MIN_VALUE marks that no terrain move has been recorded yet.
     */
    private int lastTerrainTurn = Integer.MIN_VALUE;

    public SmartWildBattleAI() {
        this(StrategyProfile.DEFAULT);
    }

    public SmartWildBattleAI(StrategyProfile profile) {
        this(profile, null);
    }

    public SmartWildBattleAI(StrategyProfile profile, @Nullable WildBattleAPIConfig.AISettings settings) {
        this(profile, settings, false);
    }

    public SmartWildBattleAI(StrategyProfile profile, @Nullable WildBattleAPIConfig.AISettings settings, boolean debugLogMoveScoring) {
        this(profile, settings, debugLogMoveScoring, false);
    }

    public SmartWildBattleAI(StrategyProfile profile, @Nullable WildBattleAPIConfig.AISettings settings, boolean debugLogMoveScoring, boolean debugExplainTopChoices) {
        // A null profile falls back to DEFAULT.
        this.profile = profile != null ? profile : StrategyProfile.DEFAULT;
        this.debugLogMoveScoring = debugLogMoveScoring;
        this.debugExplainTopChoices = debugExplainTopChoices;
        // settings is never null after this. Caller-supplied settings go through
        // copy().normalize(); otherwise the preset for the profile is used.
        if (settings != null) {
            this.settings = settings.copy().normalize();
        } else {
            this.settings = this.profile == StrategyProfile.BOSS
                ? WildBattleAPIConfig.AISettings.bossProfile()
                : WildBattleAPIConfig.AISettings.defaultProfile();
        }
    }

    @Override
    public ShowdownActionResponse choose(
        ActiveBattlePokemon activeBattlePokemon,
        PokemonBattle battle,
        BattleSide side,
        @Nullable ShowdownMoveset moveset,
        boolean forceSwitch
    ) {
        // Forced switches and fainted slots are not handled here, so the AI passes.
        if (forceSwitch || activeBattlePokemon.isGone()) {
            return PassActionResponse.INSTANCE;
        }

        BattlePokemon battlePokemon = activeBattlePokemon.getBattlePokemon();
        if (battlePokemon == null || moveset == null) {
            return PassActionResponse.INSTANCE;
        }
        // This runs before any remembered state is read, so memory from an earlier battle cannot
        // bias this turn.
        resetDecisionMemoryIfBattleChanged(battle);

        Pokemon attacker = battlePokemon.getEffectedPokemon();
        List<InBattleMove> allMoves = moveset.getMoves();
        // If no move is usable, the AI sends struggle without a target.
        List<InBattleMove> availableMoves = allMoves.stream().filter(InBattleMove::canBeUsed).toList();
        if (availableMoves.isEmpty()) {
            return new MoveActionResponse("struggle", null, null);
        }

        // bestChoice leaves out immune candidates in strict mode. bestFallbackChoice takes every
        // candidate, so it can stand in when all of them were immune.
        MoveChoice bestChoice = null;
        MoveChoice bestFallbackChoice = null;
        List<CandidateDebug> debugCandidates = (debugLogMoveScoring || debugExplainTopChoices) ? new ArrayList<>() : null;
        // Decided once per call, so every candidate this turn is judged under the same mode.
        boolean strictlyAvoidImmuneChoices = shouldStrictlyAvoidImmuneChoices();
        if (strictlyAvoidImmuneChoices) {
            WildBattleAPIMod.LOGGER.debug(
                "[{}] strict-mode-start profile={} mistakeChance={} battle={} actor={}",
                WildBattleAPIMod.MOD_ID,
                profile,
                settings.immuneMoveMistakeChance,
                battle.getBattleId(),
                activeBattlePokemon.getActor().getUuid()
            );
            WildBattleAPIMod.LOGGER.debug(
                "[{}] strict-move-pool battle={} actor={} all={} available={} moves={}",
                WildBattleAPIMod.MOD_ID,
                battle.getBattleId(),
                activeBattlePokemon.getActor().getUuid(),
                allMoves.size(),
                availableMoves.size(),
                describeMovePool(allMoves)
            );
        }

        for (InBattleMove move : availableMoves) {
            MoveTemplate moveTemplate = resolveMoveTemplate(move.getId());
            // A move with no template is never scored, not even as a fallback. If every move is
            // skipped this way, the result is struggle.
            if (moveTemplate == null) {
                if (strictlyAvoidImmuneChoices) {
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-skip-unknown-template move={} normalized={} battle={} actor={}",
                        WildBattleAPIMod.MOD_ID,
                        move.getId(),
                        normalizeKey(move.getId()),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                }
                continue;
            }
            String normalizedMoveId = normalizeKey(move.getId());
            // Status-cure moves are dropped when the user has nothing to cure.
            if (isStatusCureUtilityMove(normalizedMoveId) && !canBenefitFromStatusCureMove(normalizedMoveId, attacker, battlePokemon)) {
                continue;
            }

            List<?> targets = null;
            // Moves that must be used skip the target list and go through target inference below.
            if (!move.mustBeUsed() && move.getTarget() != null) {
                targets = move.getTarget().getTargetList().invoke(activeBattlePokemon);
            }

            // A null list means the targets are unknown and are inferred. An empty list, checked
            // further down, means the move has no target and is skipped.
            if (targets == null) {
                List<ActiveBattlePokemon> inferredTargets = inferLikelyTargets(activeBattlePokemon, move.getId(), moveTemplate);
                if (!inferredTargets.isEmpty()) {
                    if (strictlyAvoidImmuneChoices) {
                        WildBattleAPIMod.LOGGER.debug(
                            "[{}] strict-target-infer move={} inferredTargets={} battle={} actor={}",
                            WildBattleAPIMod.MOD_ID,
                            move.getId(),
                            inferredTargets.size(),
                            battle.getBattleId(),
                            activeBattlePokemon.getActor().getUuid()
                        );
                    }
                    for (ActiveBattlePokemon inferredTarget : inferredTargets) {
                        BattlePokemon inferredBattlePokemon = inferredTarget.getBattlePokemon();
                        if (inferredBattlePokemon == null) {
                            continue;
                        }
                        Pokemon targetPokemon = inferredBattlePokemon.getEffectedPokemon();
                        ImmuneReason immuneReason = determineImmuneReason(move.getId(), moveTemplate, attacker, targetPokemon, inferredTarget, battle);
                        boolean hardImmune = isHardImmune(move.getId(), moveTemplate, attacker, targetPokemon, inferredBattlePokemon);
                        boolean immune = immuneReason != ImmuneReason.NONE || hardImmune;
                        double baseScore = scoreMoveChoice(move, move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, inferredBattlePokemon, battle, availableMoves, false, immuneReason);
                        double statusBias = statusOpeningBias(move, moveTemplate, attacker, battlePokemon, targetPokemon, inferredTarget, battle, availableMoves);
                        double repeatPenalty = repeatedMovePenalty(move, moveTemplate, attacker, battlePokemon, targetPokemon, inferredTarget, battle, availableMoves);
                        double procBias = explainDamagingSecondaryProcBias(move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, inferredBattlePokemon, battle, availableMoves);
                        double effectPenalty = lingeringEffectReusePenalty(move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, inferredTarget, battle, availableMoves);
                        // procBias is not added here because it is already part of baseScore; it
                        // is only split out for debugging.
                        double finalScore = baseScore + statusBias - repeatPenalty - effectPenalty;
                        // Each inferred target yields its own candidate, but the response carries
                        // no target, so the battle resolves the target itself.
                        MoveChoice candidate = new MoveChoice(move.getId(), null, finalScore);
                        if (debugCandidates != null) {
                            debugCandidates.add(new CandidateDebug(move.getId(), inferredTarget.getPNX(), finalScore, baseScore - procBias, statusBias, procBias, repeatPenalty, effectPenalty, immuneReason, hardImmune));
                        }
                        bestFallbackChoice = chooseBetter(bestFallbackChoice, candidate);
                        if (strictlyAvoidImmuneChoices && immune) {
                            WildBattleAPIMod.LOGGER.debug(
                                "[{}] strict-reject-immune move={} target={} reason={} hardImmune={} battle={} actor={}",
                                WildBattleAPIMod.MOD_ID,
                                move.getId(),
                                inferredTarget.getPNX(),
                                immuneReason,
                                hardImmune,
                                battle.getBattleId(),
                                activeBattlePokemon.getActor().getUuid()
                            );
                            continue;
                        }
                        bestChoice = chooseBetter(bestChoice, candidate);
                    }
                    // Skips the null-target scoring below, so a move with inferred targets is
                    // never scored twice.
                    continue;
                }

                if (strictlyAvoidImmuneChoices && isDamagingMove(moveTemplate)) {
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-no-target-data move={} battle={} actor={} (fallback scoring with null target)",
                        WildBattleAPIMod.MOD_ID,
                        move.getId(),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                }
                // This path uses only the base score. It gets no status bias, repeat penalty or
                // lingering-effect penalty, so repeated use is not discouraged here.
                ImmuneReason immuneReason = determineImmuneReason(move.getId(), moveTemplate, attacker, null);
                boolean hardImmune = isHardImmune(move.getId(), moveTemplate, attacker, null, null);
                boolean immune = immuneReason != ImmuneReason.NONE || hardImmune;
                double baseScore = scoreMoveChoice(move, move.getId(), moveTemplate, attacker, battlePokemon, null, null, battle, availableMoves, false, immuneReason);
                MoveChoice candidate = new MoveChoice(move.getId(), null, baseScore);
                if (debugCandidates != null) {
                    debugCandidates.add(new CandidateDebug(move.getId(), null, baseScore, baseScore, 0.0, 0.0, 0.0, 0.0, immuneReason, hardImmune));
                }
                bestFallbackChoice = chooseBetter(bestFallbackChoice, candidate);
                if (strictlyAvoidImmuneChoices && immune) {
                    continue;
                }
                bestChoice = chooseBetter(bestChoice, candidate);
                continue;
            }

            if (targets.isEmpty()) {
                continue;
            }

            for (Object targetObject : targets) {
                if (!(targetObject instanceof Targetable targetable) || !targetable.hasPokemon()) {
                    continue;
                }

                Pokemon targetPokemon = asPokemon(targetable);
                if (targetPokemon == null) {
                    continue;
                }

                // Targets that are not active Pokémon have no battle Pokémon, and the scoring
                // helpers receive null for them.
                ActiveBattlePokemon targetActive = targetable instanceof ActiveBattlePokemon active ? active : null;
                boolean alliedTarget = targetable.isAllied(activeBattlePokemon);
                String targetPnx = targetable.getPNX();
                BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
                ImmuneReason immuneReason = determineImmuneReason(move.getId(), moveTemplate, attacker, targetPokemon, targetActive, battle);
                boolean hardImmune = isHardImmune(move.getId(), moveTemplate, attacker, targetPokemon, targetBattlePokemon);
                boolean immune = immuneReason != ImmuneReason.NONE || hardImmune;

                double baseScore = scoreMoveChoice(move, move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, targetBattlePokemon, battle, availableMoves, alliedTarget, immuneReason);
                double statusBias = statusOpeningBias(move, moveTemplate, attacker, battlePokemon, targetPokemon, targetActive, battle, availableMoves);
                double repeatPenalty = repeatedMovePenalty(move, moveTemplate, attacker, battlePokemon, targetPokemon, targetActive, battle, availableMoves);
                double procBias = explainDamagingSecondaryProcBias(move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, targetBattlePokemon, battle, availableMoves);
                double effectPenalty = lingeringEffectReusePenalty(move.getId(), moveTemplate, attacker, battlePokemon, targetPokemon, targetActive, battle, availableMoves);
                double finalScore = baseScore + statusBias - repeatPenalty - effectPenalty;
                MoveChoice candidate = new MoveChoice(move.getId(), targetPnx, finalScore);
                if (debugCandidates != null) {
                    debugCandidates.add(new CandidateDebug(move.getId(), targetPnx, finalScore, baseScore - procBias, statusBias, procBias, repeatPenalty, effectPenalty, immuneReason, hardImmune));
                }
                bestFallbackChoice = chooseBetter(bestFallbackChoice, candidate);
                if (strictlyAvoidImmuneChoices && immune) {
                    ElementalType moveType = resolveMoveType(move.getId(), moveTemplate, attacker, battlePokemon, battle);
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-reject-immune move={} type={} target={} targetTypes={} reason={} hardImmune={} battle={} actor={}",
                        WildBattleAPIMod.MOD_ID,
                        move.getId(),
                        typeKey(moveType),
                        targetPnx,
                        typeKeys(targetPokemon, targetBattlePokemon),
                        immuneReason,
                        hardImmune,
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                    continue;
                }
                bestChoice = chooseBetter(bestChoice, candidate);
            }
        }

        // Used only when strict mode rejected every candidate. The immune move is then still
        // chosen rather than passing.
        if (bestChoice == null) {
            bestChoice = bestFallbackChoice;
        }

        if (bestChoice == null) {
            return new MoveActionResponse("struggle", null, null);
        }

        // May replace the move or target. Everything after this point, including logging and
        // memory, works on the adjusted choice.
        bestChoice = enforceTargetLegality(activeBattlePokemon, moveset, bestChoice, battle, strictlyAvoidImmuneChoices);

        if (strictlyAvoidImmuneChoices) {
            MoveTemplate chosenTemplate = resolveMoveTemplate(bestChoice.moveId());
            if (chosenTemplate != null) {
                Pokemon selectedTarget = resolveSelectedTargetPokemon(activeBattlePokemon, bestChoice, chosenTemplate);
                ElementalType chosenType = resolveMoveType(bestChoice.moveId(), chosenTemplate, attacker, battlePokemon, battle);
                // This check uses the target-only overload and no battle Pokémon, so it can
                // disagree with the check made during scoring. It only logs and never changes the
                // choice.
                ImmuneReason immuneReason = determineImmuneReason(bestChoice.moveId(), chosenTemplate, attacker, selectedTarget);
                boolean hardImmune = isHardImmune(bestChoice.moveId(), chosenTemplate, attacker, selectedTarget, null);
                if (selectedTarget != null) {
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-selected move={} type={} target={} targetTypes={} immuneReason={} hardImmune={} battle={} actor={}",
                        WildBattleAPIMod.MOD_ID,
                        bestChoice.moveId(),
                        typeKey(chosenType),
                        bestChoice.targetPnx(),
                        typeKeys(selectedTarget, null),
                        immuneReason,
                        hardImmune,
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                } else {
                    WildBattleAPIMod.LOGGER.debug(
                        "[{}] strict-selected move={} type={} target=null immuneReason={} hardImmune={} battle={} actor={}",
                        WildBattleAPIMod.MOD_ID,
                        bestChoice.moveId(),
                        typeKey(chosenType),
                        immuneReason,
                        hardImmune,
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                }
                if (immuneReason != ImmuneReason.NONE || hardImmune) {
                    WildBattleAPIMod.LOGGER.warn(
                        "[{}] Strict mode selected fallback-immune move {} (target={}, battle={}, actor={})",
                        WildBattleAPIMod.MOD_ID,
                        bestChoice.moveId(),
                        bestChoice.targetPnx(),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid()
                    );
                }
            }
        }

        if (debugCandidates != null && !debugCandidates.isEmpty()) {
            if (debugLogMoveScoring) {
                logDecisionBreakdown(battle, activeBattlePokemon, debugCandidates, bestChoice);
            }
            if (debugExplainTopChoices) {
                logExplainSummary(battle, activeBattlePokemon, debugCandidates, bestChoice);
            }
        }

        // Counts consecutive picks of the same normalized move. For picks A, A, B the streak goes
        // 1, 2, 1. A blank key always resets it to 1.
        String selectedKey = normalizeKey(bestChoice.moveId());
        if (!selectedKey.isBlank() && selectedKey.equals(lastSelectedMoveKey)) {
            sameMoveStreak++;
        } else {
            sameMoveStreak = 1;
        }
        lastSelectedMoveKey = selectedKey;
        // Memory is updated only after the final choice is known, so rejected candidates never
        // count as used.
        rememberRecentLingeringTrapSelection(selectedKey, battle, activeBattlePokemon, bestChoice);
        rememberTerrainSelection(selectedKey, battle);

        return new MoveActionResponse(bestChoice.moveId(), bestChoice.targetPnx(), null);
    }

    @Override
    public void onHealthChange(BattleHealthChangePacket packet) {
        // Values are stored as delivered, without checking their range.
        lastKnownOpponentHpFraction = packet.getNewHealth();
    }

    // Equal scores are broken by a coin flip.
    private MoveChoice chooseBetter(@Nullable MoveChoice currentBest, MoveChoice candidate) {
        if (currentBest == null) {
            return candidate;
        }
        // The higher score always wins. On a tie each new candidate flips a coin against the
        // current best, so with three equal scores the first and second are kept with chance 1/4
        // each and the third with 1/2.
        if (candidate.score() > currentBest.score()) {
            return candidate;
        }
        if (candidate.score() == currentBest.score() && RANDOM.nextBoolean()) {
            return candidate;
        }
        return currentBest;
    }

    private void logDecisionBreakdown(
            PokemonBattle battle,
            ActiveBattlePokemon activeBattlePokemon,
            List<CandidateDebug> candidates,
            MoveChoice selected) {
        // Only the six highest final scores are logged, best first.
        List<CandidateDebug> sorted = candidates.stream()
                .sorted(Comparator.comparingDouble(CandidateDebug::finalScore).reversed())
                .limit(6)
                .toList();

        WildBattleAPIMod.LOGGER.debug(
                "[{}] score-breakdown battle={} actor={} selected={} target={} score={}",
                WildBattleAPIMod.MOD_ID,
                battle.getBattleId(),
                activeBattlePokemon.getActor().getUuid(),
                selected.moveId(),
                selected.targetPnx(),
                selected.score());

        for (CandidateDebug candidate : sorted) {
            WildBattleAPIMod.LOGGER.debug(
                    "[{}] score-candidate move={} target={} final={} base={} statusBias={} repeatPenalty={} effectPenalty={} immuneReason={} hardImmune={}",
                    WildBattleAPIMod.MOD_ID,
                    candidate.moveId(),
                    candidate.targetPnx(),
                    candidate.finalScore(),
                    candidate.baseScore(),
                    candidate.statusBias(),
                    candidate.repeatPenalty(),
                    candidate.effectPenalty(),
                    candidate.immuneReason(),
                    candidate.hardImmune());
        }
    }

    /**
     * Higher is better. Damaging and non-damaging moves take separate paths, and both immunity
     * exits ignore everything scored so far.
     */
    private double scoreMoveChoice(
            InBattleMove inBattleMove,
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves,
            boolean alliedTarget,
            ImmuneReason immuneReason) {
        double score = 0.0;
        boolean damagingMove = isDamagingMove(moveTemplate);
        String normalizedMoveId = normalizeKey(moveId);
        double basePower = resolveEffectivePower(moveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle);
        // Power is scaled by the expected hit count before banding, so a 25-power move expected to
        // hit 3 times scores as 75 and falls in the 60 to 89.99 band.
        double scoredBasePower = basePower * expectedMultiHitCount(normalizedMoveId, attacker);
        ElementalType effectiveType = resolveMoveType(moveId, moveTemplate, attacker, attackerBattlePokemon, battle);

        boolean physicalMove = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL();
        boolean specialMove = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getSPECIAL();

        if (alliedTarget && damagingMove) {
            score -= settings.alliedTargetPenalty;
        }

        // Any immunity returns at once with only jitter added, so the allied-target penalty
        // applied just above is dropped from this result.
        if (immuneReason != ImmuneReason.NONE) {
            return -settings.immunePenalty + randomJitter();
        }

        // Non-damaging moves skip power, STAB, type and damage scoring and the allied-target
        // penalty, but still get the accuracy adjustment and jitter.
        if (!damagingMove) {
            String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, attackerBattlePokemon);
            if (statusKey != null) {
                score += scoreStatusMove(moveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves);
            } else {
                score += scoreUtilityMove(normalizedMoveId, attackerBattlePokemon, attacker, target, targetBattlePokemon, battle, availableMoves);
            }
            score += accuracyAdjustment(moveTemplate);
            score += randomJitter();
            return score;
        }

        if (scoredBasePower >= 120.0) {
            score += settings.basePowerHighBonus;
        } else if (scoredBasePower >= 90.0) {
            score += settings.basePowerMediumBonus;
        } else if (scoredBasePower >= 60.0) {
            score += settings.basePowerLowBonus;
        } else {
            score += settings.basePowerVeryLowBonus;
        }

        if (hasStab(attacker, effectiveType)) {
            score += settings.stabBonus;
            if (hasAbility(attacker, "adaptability")) {
                // Adaptability raises the STAB bonus to 1.6 times, so a stabBonus of 10 becomes
                // 16.
                score += settings.stabBonus * 0.6;
            }
        }

        double effectiveness = 1.0;
        if (target != null) {
            effectiveness = getEffectiveness(moveId, effectiveType, target, targetBattlePokemon);
            // A type immunity scores exactly like a flagged immunity. With no target,
            // effectiveness stays 1.0 and no type bonus or penalty applies.
            if (effectiveness <= 0.0) {
                return -settings.immunePenalty + randomJitter();
            }
            // Exactly 0.5 falls in the weak-resisted band, and exactly 1.0 changes nothing.
            if (effectiveness >= 4.0) {
                score += settings.quadEffectiveBonus;
            } else if (effectiveness >= 2.0) {
                score += settings.superEffectiveBonus;
            } else if (effectiveness < 0.5) {
                score -= settings.resistedPenalty;
            } else if (effectiveness < 1.0) {
                score -= settings.weakResistedPenalty;
            }
        }

        // Prefer the attacker's stronger damage lane: physical moves when Attack >
        // Special Attack, special moves when Special Attack > Attack.
        int attack = attacker.getStat(Stats.ATTACK);
        int specialAttack = attacker.getStat(Stats.SPECIAL_ATTACK);
        // Equal Attack and Special Attack give neither bonus nor penalty.
        if (physicalMove && attack > specialAttack) {
            score += settings.offensiveStatMatchBonus;
        } else if (specialMove && specialAttack > attack) {
            score += settings.offensiveStatMatchBonus;
        } else if (physicalMove && attack < specialAttack) {
            score -= settings.offensiveStatMismatchPenalty;
        } else if (specialMove && specialAttack < attack) {
            score -= settings.offensiveStatMismatchPenalty;
        }

        // Priority moves get a bonus that grows with the priority stage.
        if (moveTemplate.getPriority() > 0) {
            // A priority of +2 adds priorityBaseBonus plus twice priorityPerStageBonus. Zero or
            // negative priority adds nothing.
            score += settings.priorityBaseBonus + (moveTemplate.getPriority() * settings.priorityPerStageBonus);
        }

        score += accuracyAdjustment(moveTemplate);

        // Preserve the last PP when possible.
        if (inBattleMove.getPp() == 1) {
            // Only a PP of exactly 1 is penalized.
            score -= settings.lastPpPenalty;
        }

        if (target != null) {
            double estimatedDamage = estimateDamage(moveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, effectiveness);
            double hitChance = moveHitChance(moveTemplate);
            // Expected damage counts only as often as the move lands: an estimate of 40 at 0.9 hit
            // chance and a weight of 0.5 adds 18.
            score += estimatedDamage * hitChance * settings.estimatedDamageWeight;

            if (isLikelyKO(estimatedDamage, target)) {
                score += settings.likelyKoBonus * hitChance;
            } else if (hpFraction(target) <= 0.25f) {
                score += settings.lowTargetHpBonus;
            }

            score += scoreDamagingSecondaryEffectMove(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves, estimatedDamage) * hitChance;
            score += scoreDamagingSelfBoostMove(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves, estimatedDamage) * hitChance;
            score += scoreDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves) * hitChance;
            score += scoreDamagingStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle) * hitChance;
            // The risk penalty is subtracted in full, while the effect scores above are scaled by
            // hit chance.
            score -= scoreRiskPenalty(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves, estimatedDamage);

            // Attacking is heavily discouraged while an urgent self status cure is available.
            if (hasUrgentSelfStatusCureOpportunity(attacker, attackerBattlePokemon, availableMoves)
                    && !isDamagingStatusCureMove(normalizedMoveId)) {
                // A fixed amount, not configurable through settings.
                score -= 110.0;
            }
        }

        // Jitter comes last, after every deterministic term.
        score += randomJitter();

        return score;
    }

    /**
     * Scores a non-damaging move that has no evaluated status-move key, dispatching on its
     * category in a fixed order.
     */
    private double scoreUtilityMove(
            String normalizedMoveId,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon attacker,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        // A null or blank id scores 0.
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return 0.0;
        }

        // With no chosen target, the primary opponent stands in so HP checks and board scoring
        // still see a foe. It stays null when there is no attacker battle Pokémon.
        Pokemon strategicTarget = target;
        BattlePokemon strategicTargetBattlePokemon = targetBattlePokemon;
        if (strategicTarget == null && attackerBattlePokemon != null) {
            strategicTargetBattlePokemon = resolvePrimaryOpponentBattlePokemon(attackerBattlePokemon);
            strategicTarget = strategicTargetBattlePokemon != null ? strategicTargetBattlePokemon.getEffectedPokemon() : null;
        }

        double boardUtilityScore = scoreNonDamagingBoardUtilityMove(
                normalizedMoveId,
                attacker,
                attackerBattlePokemon,
                strategicTarget,
                strategicTargetBattlePokemon,
                battle,
                availableMoves);

        float selfHp = hpFraction(attacker);
        // Without any foe, the last known fraction is used, which starts at 1.0.
        float foeHp = strategicTarget != null
            ? hpFraction(strategicTarget)
            : lastKnownOpponentHpFraction;

        double score = 0.0;
        boolean priorityWeatherMove = isPriorityWeatherUtilityMove(normalizedMoveId);
        boolean priorityTerrainMove = isPriorityTerrainUtilityMove(normalizedMoveId);

        // These toggle checks run before any category scoring, so a disabled move always returns
        // -immunePenalty, whatever its other scores would be.
        if (isSetupUtilityMoveId(normalizedMoveId) && !settings.enableSetupUtilityMoves) {
            return -settings.immunePenalty;
        }

        if ((ENTRY_HAZARD_MOVE_IDS.contains(normalizedMoveId) || HAZARD_REMOVAL_MOVE_IDS.contains(normalizedMoveId))
                && !settings.enableHazardMoves) {
            return -settings.immunePenalty;
        }

        if (FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId) && !settings.enableFieldSetupMoves) {
            return -settings.immunePenalty;
        }

        if (priorityWeatherMove && !settings.enableWeatherMoves) {
            return -settings.immunePenalty;
        }

        if (priorityTerrainMove && !settings.enableTerrainMoves) {
            return -settings.immunePenalty;
        }

        if (isSetupUtilityMoveId(normalizedMoveId)) {
            if (!canStillBenefitFromSetupMove(normalizedMoveId, attackerBattlePokemon)) {
                return -settings.immunePenalty;
            }
            // Usefulness is judged only when a foe is known. Without one, the benefit check alone
            // decides.
            if (strategicTarget != null && !isUsefulSetupUtilityMove(
                    normalizedMoveId,
                    attackerBattlePokemon,
                    attacker,
                    strategicTarget,
                    strategicTargetBattlePokemon)) {
                return -settings.immunePenalty;
            }

            // Flat base bonus for a setup move that can still be used.
            score += 10.0;

            // Example: selfHp 0.8 and foeHp 0.7 give 10 + 12 + 8 = 30 before board utility and the
            // closing-pressure penalty. Self HP between 0.4 and 0.7, or foe HP between 0.3 and
            // 0.65, changes nothing.
            if (selfHp >= 0.7f) {
                score += 12.0;
            } else if (selfHp <= 0.4f) {
                score -= 16.0;
            }

            if (foeHp >= 0.65f) {
                score += 8.0;
            } else if (foeHp <= 0.3f) {
                score -= 12.0;
            }

            score += boardUtilityScore;
            // Closing pressure is weighted by path: 0.65 for setup, 0.85 for tactical moves and
            // 0.6 for the fallback.
            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    strategicTarget,
                    strategicTargetBattlePokemon,
                    battle,
                    availableMoves,
                    false) * 0.65;
            return score;
        }

        if (RECOVERY_UTILITY_MOVES.contains(normalizedMoveId)) {
            if (!settings.enableRecoveryMoves) {
                return -settings.immunePenalty;
            }
            score += scoreRecoveryUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            // Board utility counts at half weight for recovery. Status cures use 0.15, Substitute
            // 0.25, protection 0.35 and status pressure 0.3, while field, weather and terrain
            // moves use it in full.
            score += boardUtilityScore * 0.5;
            return score;
        }

        // Status cures and Substitute have no enable toggle in this method.
        if (isStatusCureUtilityMove(normalizedMoveId)) {
            score += scoreStatusCureUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            score += boardUtilityScore * 0.15;
            return score;
        }

        if (SUBSTITUTE_UTILITY_MOVES.contains(normalizedMoveId)) {
            score += scoreSubstituteUtilityMove(attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            score += boardUtilityScore * 0.25;
            return score;
        }

        if (PROTECT_UTILITY_MOVES.contains(normalizedMoveId)) {
            if (!settings.enableProtectMoves) {
                return -settings.immunePenalty;
            }
            score += scoreProtectUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            score += boardUtilityScore * 0.35;
            return score;
        }

        if (isStatusPressureUtilityMove(normalizedMoveId)) {
            if (!settings.enableStatusPressureMoves) {
                return -settings.immunePenalty;
            }
            score += scoreStatusPressureUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, strategicTarget, strategicTargetBattlePokemon, battle, availableMoves);
            score += boardUtilityScore * 0.3;
            return score;
        }

        // Their toggles were checked above, so reaching here means the category is enabled.
        if (FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId) || priorityWeatherMove || priorityTerrainMove) {
            score += boardUtilityScore;
            return score;
        }

        if (isRecognizedTacticalUtilityMove(normalizedMoveId)) {
            if (!settings.enableTacticalControlMoves) {
                return -settings.immunePenalty;
            }
            if (!canStillApplyTacticalUtilityMove(normalizedMoveId, strategicTargetBattlePokemon)) {
                return -settings.immunePenalty;
            }
            score += scoreTacticalUtilityMove(normalizedMoveId, attacker, strategicTarget);
            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    strategicTarget,
                    strategicTargetBattlePokemon,
                    battle,
                    availableMoves,
                    false) * 0.85;
            return score;
        }

        // Unrecognized utility moves get a small 1.5 base before board utility and closing
        // pressure.
        score += 1.5 + boardUtilityScore - (closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                strategicTarget,
                strategicTargetBattlePokemon,
                battle,
                availableMoves,
                false) * 0.6);
        return score;
    }

    private double scoreNonDamagingBoardUtilityMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        // A null or blank id scores 0.
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return 0.0;
        }

        BattleSide allySide = getSide(attackerBattlePokemon);
        BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
        // Without both a side and its opposite, board utility is 0.
        if (allySide == null || foeSide == null) {
            return 0.0;
        }

        // A likely KO on a low-HP target makes board setup a wasted turn.
        if (target != null && hasLikelyKoDamageOption(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves)
                && hpFraction(target) <= settings.statusOpeningKoLowHpThreshold) {
            return -40.0;
        }

        // A disabled category yields 0 here rather than a penalty. scoreUtilityMove applies the
        // -immunePenalty for it.
        if (FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId)) {
            if (!settings.enableFieldSetupMoves) {
                return 0.0;
            }
            return scoreFieldSetupMove(normalizedMoveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, allySide);
        }

        if (ENTRY_HAZARD_MOVE_IDS.contains(normalizedMoveId)) {
            if (!settings.enableHazardMoves) {
                return 0.0;
            }
            return scoreEntryHazardMove(normalizedMoveId, target, allySide, foeSide);
        }

        if (HAZARD_REMOVAL_MOVE_IDS.contains(normalizedMoveId)) {
            if (!settings.enableHazardMoves) {
                return 0.0;
            }
            return scoreHazardRemovalMove(normalizedMoveId, allySide, foeSide);
        }

        if (WEATHER_SETUP_MOVE_IDS.contains(normalizedMoveId)) {
            if (!settings.enableWeatherMoves) {
                return 0.0;
            }
            return scoreWeatherSetupMove(normalizedMoveId, attacker, attackerBattlePokemon, battle, availableMoves);
        }

        if (TERRAIN_SETUP_MOVE_IDS.contains(normalizedMoveId)) {
            if (!settings.enableTerrainMoves) {
                return 0.0;
            }
            return scoreTerrainSetupMove(normalizedMoveId, attacker, attackerBattlePokemon, battle, availableMoves);
        }

        // Ids in none of the sets score 0 here.
        return 0.0;
    }

    /**
     * Returns 0 for any id not handled here. An effect that is already active scores -80, or -120
     * for trick room, so the move is not re-cast. Each move scales the closing-pressure penalty
     * with its own factor.
     */
    private double scoreFieldSetupMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            BattleSide allySide
    ) {
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        double closingPenalty = closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                List.of(),
                false
        );

        if ("tailwind".equals(normalizedMoveId)) {
            // Tailwind is counted as lasting 4 turns when its remaining time is looked up.
            int remainingTurns = remainingSideConditionTurns(allySide, battle, BattleContext.Type.TAILWIND, "tailwind", TAILWIND_DURATION_TURNS);
            if (remainingTurns > 0) {
                return -80.0;
            }

            // The bonus is larger when at least two allied Pokémon remain, because the effect then
            // covers more of the team.
            double bonus = remainingPokemonCount(allySide) >= 2 ? 36.0 : 12.0;
            // A speed tie counts as slower here (<=). Trick room below uses strict comparisons, so
            // a tie gets neither its bonus nor its penalty.
            if (target != null
                    && getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle) <= getEffectiveSpeedStat(target, targetBattlePokemon, battle)) {
                bonus += 32.0;
            }
            // Tailwind is worth less while trick room is up.
            if ("trickroom".equals(currentRoomId(battle))) {
                bonus -= 24.0;
            }
            if (incomingFraction >= 0.45) {
                bonus += 10.0;
            }
            return bonus - (closingPenalty * 0.75);
        }

        if ("trickroom".equals(normalizedMoveId)) {
            if ("trickroom".equals(currentRoomId(battle))) {
                return -120.0;
            }

            double bonus = remainingPokemonCount(allySide) >= 2 ? 28.0 : 8.0;
            if (target != null
                    && getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle) < getEffectiveSpeedStat(target, targetBattlePokemon, battle)) {
                bonus += 34.0;
            }
            if (target != null
                    && getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle) > getEffectiveSpeedStat(target, targetBattlePokemon, battle)) {
                bonus -= 18.0;
            }
            return bonus - (closingPenalty * 0.80);
        }

        if ("auroraveil".equals(normalizedMoveId)) {
            // Screens last 8 turns if the attacker holds light clay (either spelling), otherwise
            // 5. That length is passed to the remaining-turns lookup.
            if (remainingSideConditionTurns(allySide, battle, BattleContext.Type.SCREEN, "auroraveil", hasHeldItem(attacker, "light_clay") || hasHeldItem(attacker, "lightclay") ? SCREEN_LIGHT_CLAY_DURATION_TURNS : SCREEN_DURATION_TURNS) > 0) {
                return -80.0;
            }
            // Outside snow, aurora veil scores -90 before any other adjustment.
            double bonus = isSnowWeather(currentWeatherId(battle)) ? 58.0 : -90.0;
            if (incomingFraction >= 0.45) {
                bonus += 18.0;
            }
            return bonus - (closingPenalty * 0.55);
        }

        if ("lightscreen".equals(normalizedMoveId)) {
            if (remainingSideConditionTurns(allySide, battle, BattleContext.Type.SCREEN, "lightscreen", hasHeldItem(attacker, "light_clay") || hasHeldItem(attacker, "lightclay") ? SCREEN_LIGHT_CLAY_DURATION_TURNS : SCREEN_DURATION_TURNS) > 0) {
                return -80.0;
            }
            double bonus = isLikelySpecialAttacker(target) ? 50.0 : 18.0;
            if (incomingFraction >= 0.40) {
                bonus += 16.0;
            }
            return bonus - (closingPenalty * 0.60);
        }

        if ("reflect".equals(normalizedMoveId)) {
            if (remainingSideConditionTurns(allySide, battle, BattleContext.Type.SCREEN, "reflect", hasHeldItem(attacker, "light_clay") || hasHeldItem(attacker, "lightclay") ? SCREEN_LIGHT_CLAY_DURATION_TURNS : SCREEN_DURATION_TURNS) > 0) {
                return -80.0;
            }
            double bonus = isLikelyPhysicalAttacker(target) ? 50.0 : 18.0;
            if (incomingFraction >= 0.40) {
                bonus += 16.0;
            }
            return bonus - (closingPenalty * 0.60);
        }

        if ("mudsport".equals(normalizedMoveId) || "watersport".equals(normalizedMoveId)) {
            // The sports are looked up across all context types, with a 5-turn duration.
            if (remainingBattleConditionTurnsAnyType(battle, normalizedMoveId, FIELD_POWER_DAMPEN_DURATION_TURNS) > 0) {
                return -80.0;
            }
            // Mud sport dampens Electric and water sport dampens Fire.
            ElementalType dampenedType = "mudsport".equals(normalizedMoveId) ? ElementalTypes.ELECTRIC : ElementalTypes.FIRE;
            double bonus = scoreFieldPowerDampeningMove(
                    dampenedType,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle
            );
            return bonus - (closingPenalty * 0.55);
        }

        return 0.0;
    }

    private double scoreFieldPowerDampeningMove(
            ElementalType dampenedType,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle
    ) {
        // Without a target or type, there is nothing to dampen, so the move scores -20.
        if (target == null || dampenedType == null) {
            return -20.0;
        }

        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        int threateningMoves = countKnownDamagingMovesOfType(
                target,
                targetBattlePokemon,
                battle,
                dampenedType
        );
        int totalDamagingMoves = countKnownDamagingMoves(target);
        double attackerExposure = getEffectiveness(dampenedType, attacker, attackerBattlePokemon);
        boolean sameTypeThreat = hasElementalType(target, targetBattlePokemon, dampenedType);

        double score = -10.0;
        if (threateningMoves >= 2) {
            score += 42.0;
        } else if (threateningMoves == 1) {
            score += 26.0;
        }

        if (sameTypeThreat) {
            score += 24.0;
            if (totalDamagingMoves >= 2) {
                score += 18.0;
            } else if (totalDamagingMoves == 1) {
                score += 8.0;
            }
        }

        // The order of these checks matters. Immunity (0) must be caught before the general
        // below-1 branch. An attacker with 4x exposure gets +50.
        if (attackerExposure >= 4.0) {
            score += 50.0;
        } else if (attackerExposure >= 2.0) {
            score += 34.0;
        } else if (attackerExposure >= 1.0) {
            score += 8.0;
        } else if (attackerExposure <= 0.0) {
            score -= 22.0;
        } else if (attackerExposure < 1.0) {
            score -= 10.0;
        }

        // Worked example: 2 threatening moves, a same-type target with 3 damaging moves, 2x
        // exposure and 0.5 incoming gives -10+42+24+18+34+24+18 = 150.
        if (sameTypeThreat && attackerExposure >= 2.0) {
            score += 24.0;
        }
        if (incomingFraction >= 0.45) {
            score += 18.0;
        } else if (incomingFraction >= 0.30) {
            score += 10.0;
        }
        return score;
    }

    private double scoreEntryHazardMove(
            String normalizedMoveId,
            @Nullable Pokemon target,
            BattleSide allySide,
            BattleSide foeSide
    ) {
        // Hazards only pay off against later switch-ins, so with fewer than two foes left the move
        // scores -20.
        int remainingOpponents = remainingPokemonCount(foeSide);
        if (remainingOpponents < 2) {
            return -20.0;
        }

        // Layer caps are 3 for spikes, 2 for toxic spikes and 1 for every other hazard. Example:
        // spikes against 4 foes with 1 layer already down gives 34+32-10 = 56.
        int currentLayers = countSideContexts(foeSide, BattleContext.Type.HAZARD, normalizedMoveId);
        if ("spikes".equals(normalizedMoveId)) {
            if (currentLayers >= 3) {
                return -100.0;
            }
            return 34.0 + (remainingOpponents * 8.0) - (currentLayers * 10.0);
        }
        if ("toxicspikes".equals(normalizedMoveId)) {
            if (currentLayers >= 2) {
                return -100.0;
            }
            return 28.0 + (remainingOpponents * 7.0) - (currentLayers * 8.0);
        }
        if (currentLayers > 0) {
            return -100.0;
        }

        double bonus = switch (normalizedMoveId) {
            case "stealthrock" -> 58.0 + (remainingOpponents * 6.0);
            case "stickyweb" -> 44.0 + (remainingOpponents * 6.0);
            default -> 36.0 + (remainingOpponents * 5.0);
        };
        if ("stickyweb".equals(normalizedMoveId) && target != null) {
            // This reads the target's stat rather than its in-battle effective speed.
            bonus += target.getStat(Stats.SPEED) >= 100 ? 12.0 : 0.0;
        }
        return bonus;
    }

    private double scoreHazardRemovalMove(
            String normalizedMoveId,
            BattleSide allySide,
            BattleSide foeSide
    ) {
        int alliedHazards = totalHazardCount(allySide);
        int opponentHazards = totalHazardCount(foeSide);
        boolean foeTailwind = hasSideContext(foeSide, BattleContext.Type.TAILWIND, "tailwind");
        boolean foeScreen = hasAnySideContext(
                foeSide,
                BattleContext.Type.SCREEN,
                Set.of("reflect", "lightscreen", "auroraveil")
        );
        boolean allyScreen = hasAnySideContext(
                allySide,
                BattleContext.Type.SCREEN,
                Set.of("reflect", "lightscreen", "auroraveil")
        );

        if ("courtchange".equals(normalizedMoveId)) {
            // Each hazard moved from our side to theirs is worth 28. With 2 allied and 0 foe
            // hazards this gives +56. It turns negative when the foe side holds more.
            double swing = (alliedHazards - opponentHazards) * 28.0;
            if (foeTailwind || foeScreen) {
                swing += 28.0;
            }
            if (allyScreen) {
                swing -= 14.0;
            }
            return swing;
        }

        double score = 0.0;
        // With no hazards on our side, a removal move only scores from defog clearing foe tailwind
        // or screens.
        if (alliedHazards > 0) {
            score += 40.0 + (alliedHazards * 16.0);
        }
        if ("defog".equals(normalizedMoveId) && (foeTailwind || foeScreen)) {
            score += 22.0;
        }
        if (("rapidspin".equals(normalizedMoveId) || "mortalspin".equals(normalizedMoveId))) {
            score += alliedHazards > 0 ? 12.0 : 0.0;
        }
        // Defog also clears our own screens, so it loses value when we have one up.
        if (allyScreen && "defog".equals(normalizedMoveId)) {
            score -= 16.0;
        }
        return score;
    }

    private double scoreWeatherSetupMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        String currentWeather = currentWeatherId(battle);
        // Holding any of these items makes every weather count as lasting 8 turns, otherwise 5.
        int duration = hasHeldItem(attacker, "heat_rock")
                || hasHeldItem(attacker, "damprock")
                || hasHeldItem(attacker, "smoothrock")
                || hasHeldItem(attacker, "icyrock")
                ? WEATHER_EXTENDER_DURATION_TURNS
                : WEATHER_DURATION_TURNS;
        if ("sunnyday".equals(normalizedMoveId)) {
            if (isSunnyWeather(currentWeather)) {
                int remainingTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeather, duration);
                // With at most one turn left, re-setting the same weather gets a mild -28 instead
                // of -80.
                return remainingTurns <= 1 ? -28.0 : -80.0;
            }
            return weatherMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, ElementalTypes.FIRE, "sunnyday")
                    + (hasAbility(attacker, "solarpower")
                    || hasAbility(attacker, "chlorophyll")
                    || hasAbility(attacker, "protosynthesis")
                    || hasAbility(attacker, "orichalcumpulse") ? 24.0 : 0.0);
        }
        if ("raindance".equals(normalizedMoveId)) {
            if (isRainWeather(currentWeather)) {
                int remainingTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeather, duration);
                return remainingTurns <= 1 ? -28.0 : -80.0;
            }
            return weatherMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, ElementalTypes.WATER, "raindance")
                    + (hasAbility(attacker, "swiftswim")
                    || hasAbility(attacker, "raindish")
                    || hasAbility(attacker, "hydration") ? 24.0 : 0.0);
        }
        if ("sandstorm".equals(normalizedMoveId)) {
            if (isSandstormWeather(currentWeather)) {
                int remainingTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeather, duration);
                return remainingTurns <= 1 ? -28.0 : -80.0;
            }
            return weatherMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, ElementalTypes.ROCK, "sandstorm")
                    + (hasAbility(attacker, "sandforce")
                    || hasAbility(attacker, "sandrush")
                    || hasAbility(attacker, "sandveil") ? 24.0 : 0.0);
        }
        if ("snowscape".equals(normalizedMoveId)) {
            if (isSnowWeather(currentWeather)) {
                int remainingTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeather, duration);
                return remainingTurns <= 1 ? -28.0 : -80.0;
            }
            return weatherMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, ElementalTypes.ICE, "snowscape")
                    + (hasAbility(attacker, "slushrush") ? 24.0 : 0.0);
        }
        return 0.0;
    }

    private double scoreTerrainSetupMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        String currentTerrain = currentTerrainId(battle);
        // An already active terrain scores -80. A terrain still on re-apply cooldown scores -70.
        if (normalizedMoveId.equals(currentTerrain)) {
            return -80.0;
        }

        if (isTerrainReapplyOnCooldown(normalizedMoveId, battle, currentTerrain)) {
            return -70.0;
        }

        ElementalType boostType = switch (normalizedMoveId) {
            case "electricterrain" -> ElementalTypes.ELECTRIC;
            case "grassyterrain" -> ElementalTypes.GRASS;
            case "psychicterrain" -> ElementalTypes.PSYCHIC;
            case "mistyterrain" -> ElementalTypes.FAIRY;
            default -> null;
        };
        // Terrain ids without a boosted type score 0.
        if (boostType == null) {
            return 0.0;
        }

        double score = terrainMoveSynergy(attacker, attackerBattlePokemon, availableMoves, battle, boostType);
        if ("electricterrain".equals(normalizedMoveId)
                && (hasAbility(attacker, "hadronengine") || hasAbility(attacker, "quarkdrive"))) {
            score += 24.0;
        }
        if ("grassyterrain".equals(normalizedMoveId) && hasAbility(attacker, "grassysurge")) {
            score += 12.0;
        }
        if ("psychicterrain".equals(normalizedMoveId) && hasAbility(attacker, "psychicsurge")) {
            score += 12.0;
        }
        if ("mistyterrain".equals(normalizedMoveId) && hasAbility(attacker, "mistysurge")) {
            score += 12.0;
        }
        return score;
    }

    private double scoreProtectUtilityMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        double selfHp = hpFraction(attacker);
        // Lower own HP makes stalling more attractive: 18 at 45% or below, 8 at 65% or below,
        // otherwise 2.
        double score = selfHp <= 0.45 ? 18.0 : (selfHp <= 0.65 ? 8.0 : 2.0);

        // Repeating the same protect-style move is penalised harder each time. A streak of 1
        // subtracts 104 and a streak of 2 subtracts 128, which outweighs every bonus added below.
        if (sameMoveStreak > 0 && normalizedMoveId.equals(lastSelectedMoveKey)) {
            score -= 80.0 + (sameMoveStreak * 24.0);
        }

        BattleSide allySide = getSide(attackerBattlePokemon);
        // Without a resolvable side, the stall-window bonus is skipped.
        BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
        if (foeSide != null) {
            score += stallableOpponentWindowScore(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    foeSide
            );
        }

        if (target != null) {
            double incomingFraction = bestEstimatedIncomingDamageFraction(
                    target,
                    targetBattlePokemon,
                    attacker,
                    attackerBattlePokemon,
                    battle
            );
            if (incomingFraction >= 0.65) {
                score += 32.0;
            } else if (incomingFraction >= 0.40) {
                score += 18.0;
            }

            double residualPressure = residualPressureScore(target, targetBattlePokemon);
            if (residualPressure > 0.0) {
                score += residualPressure * 0.70;
            }
            if (hasPassiveRecoveryItem(attacker)) {
                score += 12.0;
            }
            if (hasProtectSynergyMove(availableMoves)) {
                score += 8.0;
            }
            // A target with unseenfist hits through protection, so protecting loses value.
            if (hasAbility(target, "unseenfist")) {
                score -= 28.0;
            }
            if (hasLikelyKoDamageOption(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves
            )) {
                // When a likely KO is available, protecting costs more if the target's HP fraction
                // is at or below the configured threshold.
                score -= hpFraction(target) <= settings.statusOpeningKoLowHpThreshold ? 44.0 : 18.0;
            }
            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves,
                    true
            ) * 0.70;
        }
        return score;
    }

    @Nullable
    private BattlePokemon resolvePrimaryOpponentBattlePokemon(@Nullable BattlePokemon attackerBattlePokemon) {
        // With no actor or side, no opponent can be resolved, so null is returned.
        if (attackerBattlePokemon == null || attackerBattlePokemon.getActor() == null || attackerBattlePokemon.getActor().getSide() == null) {
            return null;
        }

        // Gone slots and slots without a battle Pokémon are removed before choosing.
        List<ActiveBattlePokemon> activeOpponents = attackerBattlePokemon.getActor().getSide().getOppositeSide().getActivePokemon().stream()
                .filter(active -> active != null && !active.isGone() && active.getBattlePokemon() != null)
                .toList();
        if (activeOpponents.isEmpty()) {
            return null;
        }
        if (activeOpponents.size() == 1) {
            return activeOpponents.get(0).getBattlePokemon();
        }

        // With several active opponents, pick the one with the highest HP plus attacking stats
        BattlePokemon best = null;
        // Starting at negative infinity makes the first candidate always win, even with a threat
        // of 0. Example: 120 HP + 90 Atk + 60 SpA gives a threat of 270.
        double bestThreat = Double.NEGATIVE_INFINITY;
        for (ActiveBattlePokemon opponent : activeOpponents) {
            BattlePokemon battlePokemon = opponent.getBattlePokemon();
            if (battlePokemon == null) {
                continue;
            }
            Pokemon opponentPokemon = battlePokemon.getEffectedPokemon();
            double threat = opponentPokemon != null
                    ? opponentPokemon.getCurrentHealth()
                    + opponentPokemon.getStat(Stats.ATTACK)
                    + opponentPokemon.getStat(Stats.SPECIAL_ATTACK)
                    : 0.0;
            if (threat > bestThreat) {
                bestThreat = threat;
                best = battlePokemon;
            }
        }
        return best;
    }

    /**
     * Scores healing moves. A general HP and danger assessment comes first, then move-specific
     * tweaks, then a scaled-down penalty for passing up a likely knockout.
     */
    private double scoreRecoveryUtilityMove(String normalizedMoveId, Pokemon attacker,
                                            @Nullable BattlePokemon attackerBattlePokemon,
                                            @Nullable Pokemon target,
                                            @Nullable BattlePokemon targetBattlePokemon,
                                            @Nullable PokemonBattle battle,
                                            List<InBattleMove> availableMoves) {
        double selfHp = hpFraction(attacker);
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        double score = 0.0;

        if (hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
            score += 10.0;
        }

        // The HP bands are exclusive and the first match wins. For example, 30% HP facing an
        // estimated 80% incoming hit gives 60 + 48 = 108 before any move-specific changes.
        if (selfHp <= 0.25) {
            score += 92.0;
        } else if (selfHp <= 0.4F) {
            score += 60.0;
        } else if (selfHp <= 0.55F) {
            score += 34.0;
        } else if (selfHp <= 0.7F) {
            score += 12.0;
        } else if (selfHp >= 0.9F && !hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
            score -= 42.0;
        }

        if (incomingFraction >= 0.75) {
            score += 48.0;
        } else if (incomingFraction >= 0.50) {
            score += 26.0;
        } else if (incomingFraction <= 0.20) {
            score -= 6.0;
        }

        if (hasPassiveRecoveryItem(attacker) && selfHp >= 0.55F) {
            score -= 8.0;
        }
        if (hasEmergencySafetyNet(attacker)) {
            // At full HP the safety net is intact, so healing is discouraged more (14 instead of
            // 4).
            score -= selfHp >= 0.999F ? 14.0 : 4.0;
        }

        switch (normalizedMoveId) {
            case "wish" -> {
                // Wish starts at a net −8. It only turns positive (+10) when a protect-style move
                // can cover the delay.
                score -= 8.0;
                if (hasProtectSynergyMove(availableMoves)) {
                    score += 18.0;
                }
            }
            case "rest" -> {
                // Rest starts at −12, becomes +14 while statused, and drops to −36 when healthy at
                // 70% HP or more with no status.
                score -= 12.0;
                if (hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
                    score += 26.0;
                }
                if (selfHp >= 0.7F && !hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
                    score -= 24.0;
                }
            }
            case "strengthsap" -> {
                // Strength Sap is only adjusted when the target is known. Otherwise it keeps the
                // general score.
                if (target != null) {
                    if (isLikelyPhysicalAttacker(target)) {
                        score += 24.0;
                    } else if (isLikelySpecialAttacker(target)) {
                        score -= 10.0;
                    }
                    if (target.getStat(Stats.ATTACK) >= 100) {
                        score += 12.0;
                    }
                }
            }
            case "painsplit" -> {
                if (target == null) {
                    score -= 20.0;
                } else {
                    score += hpFraction(target) > selfHp ? 24.0 : -12.0;
                    if (target.getMaxHealth() > attacker.getMaxHealth()) {
                        score += 10.0;
                    }
                }
            }
            default -> {
            }
        }

        if (target != null) {
            if (residualPressureScore(target, targetBattlePokemon) > 0.0) {
                score += 10.0;
            }
            // Passing true lets closingPressurePenalty cut its value to 35% when the attacker is
            // in danger. The result is then scaled again by 0.55.
            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves,
                    true
            ) * 0.55;
        }

        return score;
    }

    /**
     * Scores pure status-cure moves. "refresh" cures only the user. Other ids gain value per
     * statused party member.
     */
    private double scoreStatusCureUtilityMove(String normalizedMoveId, Pokemon attacker,
                                              @Nullable BattlePokemon attackerBattlePokemon,
                                              @Nullable Pokemon target,
                                              @Nullable BattlePokemon targetBattlePokemon,
                                              @Nullable PokemonBattle battle,
                                              List<InBattleMove> availableMoves) {
        if (!canBenefitFromStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon)) {
            // When a cure would do nothing, the immune penalty is returned before any other
            // scoring.
            return -settings.immunePenalty;
        }

        double selfHp = hpFraction(attacker);
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        double score = 0.0;
        int partyStatuses = countStatusedPartyPokemon(attackerBattlePokemon);
        String selfStatus = currentStatusKey(attacker, attackerBattlePokemon);

        if ("refresh".equals(normalizedMoveId)) {
            score += 80.0;
            score += selfStatusCureValue(
                    selfStatus,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle
            );
        } else {
            // For example, two statused party members give 56 + 2 × 24 + 30 = 134, plus the
            // attacker's own cure value if it is statused.
            score += 56.0 + partyStatuses * 24.0;
            if (!selfStatus.isBlank()) {
                score += selfStatusCureValue(
                        selfStatus,
                        attacker,
                        attackerBattlePokemon,
                        target,
                        targetBattlePokemon,
                        battle
                );
            }
            if (partyStatuses >= 2) {
                score += 30.0;
            }
        }

        if (selfHp <= 0.55F) {
            score += 24.0;
        }
        if (incomingFraction >= 0.50) {
            score += 20.0;
        } else if (incomingFraction >= 0.30) {
            score += 10.0;
        }

        score -= closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves,
                false
        ) * 0.20;
        return score;
    }

    /**
     * Returns 0 rather than a penalty when the move is not a cure or cannot help. This leaves a
     * damaging move's other score untouched.
     */
    private double scoreDamagingStatusCureMove(String normalizedMoveId, Pokemon attacker,
                                               @Nullable BattlePokemon attackerBattlePokemon,
                                               @Nullable Pokemon target,
                                               @Nullable BattlePokemon targetBattlePokemon,
                                               @Nullable PokemonBattle battle) {
        if (!isDamagingStatusCureMove(normalizedMoveId)
                || !canBenefitFromStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon)) {
            return 0.0;
        }

        double score = 0.0;
        int partyStatuses = countStatusedPartyPokemon(attackerBattlePokemon);
        String selfStatus = currentStatusKey(attacker, attackerBattlePokemon);
        if (!selfStatus.isBlank()) {
            score += selfStatusCureValue(
                    selfStatus,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle
            );
        }

        // Party members other than the attacker that would also be cured
        int allyStatuses = Math.max(0, partyStatuses - (selfStatus.isBlank() ? 0 : 1));
        if (allyStatuses > 0) {
            // For example, two statused allies add 42 + 2 × 18 = 78.
            score += 42.0 + allyStatuses * 18.0;
        }
        return score;
    }

    /**
     * Scores Substitute. It is ruled out when one is already up or when HP is too low to pay for
     * it.
     */
    private double scoreSubstituteUtilityMove(Pokemon attacker,
                                              @Nullable BattlePokemon attackerBattlePokemon,
                                              @Nullable Pokemon target,
                                              @Nullable BattlePokemon targetBattlePokemon,
                                              @Nullable PokemonBattle battle,
                                              List<InBattleMove> availableMoves) {
        if (attackerBattlePokemon != null && hasVolatileContext(attackerBattlePokemon, "substitute")) {
            return -settings.immunePenalty;
        }

        double selfHp = hpFraction(attacker);
        // At or below a quarter of max HP, Substitute cannot be afforded.
        if (selfHp <= 0.25) {
            return -settings.immunePenalty;
        }

        // The bands are ≥80% → 22, ≥60% → 10, otherwise −6.
        double score = selfHp >= 0.8F ? 22.0 : selfHp >= 0.6F ? 10.0 : -6.0;
        if (hasPassiveRecoveryItem(attacker)) {
            score += 10.0;
        }
        if (hasProtectSynergyMove(availableMoves)) {
            score += 6.0;
        }

        if (target != null) {
            double incomingFraction = bestEstimatedIncomingDamageFraction(
                    target,
                    targetBattlePokemon,
                    attacker,
                    attackerBattlePokemon,
                    battle
            );
            if (incomingFraction <= 0.35) {
                score += 18.0;
            } else if (incomingFraction >= 0.75) {
                score -= 18.0;
            }

            double residualPressure = residualPressureScore(target, targetBattlePokemon);
            if (residualPressure > 0.0) {
                // Only positive residual pressure counts, at 70% weight.
                score += residualPressure * 0.7;
            }
            if (countKnownNonDamagingMoves(target) >= 2) {
                score += 12.0;
            }

            score -= closingPressurePenalty(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves,
                    false
            ) * 0.60;
        }

        return score;
    }

    /**
     * Scores moves that restrict the target's options. A null target gives −20. An unrecognised id
     * returns 0 before the shared HP bonus and closing penalty apply.
     */
    private double scoreStatusPressureUtilityMove(String normalizedMoveId, Pokemon attacker,
                                                  @Nullable BattlePokemon attackerBattlePokemon,
                                                  @Nullable Pokemon target,
                                                  @Nullable BattlePokemon targetBattlePokemon,
                                                  @Nullable PokemonBattle battle,
                                                  List<InBattleMove> availableMoves) {
        if (target == null) {
            return -20.0;
        }

        double score = 0.0;
        int nonDamagingMoves = countKnownNonDamagingMoves(target);
        int damagingMoves = countKnownDamagingMoves(target);
        int recoveryMoves = countKnownRecoveryMoves(target);
        int setupMoves = countKnownNonDamagingSetupMoves(target);
        int protectMoves = countKnownMovesInSet(target, PROTECT_UTILITY_MOVES);
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );

        switch (normalizedMoveId) {
            case "taunt" -> {
                // For example, two known non-damaging moves and one recovery move give 14 + 28 +
                // 10 = 52 before the danger bonus.
                score += 14.0 + nonDamagingMoves * 14.0 + recoveryMoves * 10.0
                        + setupMoves * 10.0 + protectMoves * 8.0;
                if (incomingFraction >= 0.40) {
                    score += 12.0;
                }
            }
            case "encore" -> {
                score += 10.0 + recoveryMoves * 6.0 + setupMoves * 8.0 + protectMoves * 10.0;
                if (targetBattlePokemon != null) {
                    score += totalPositiveBoostStages(targetBattlePokemon) * 6.0;
                    // The bonus applies when the target is currently protected or behind a
                    // Substitute.
                    if (hasAnyVolatileContext(targetBattlePokemon, PROTECT_VOLATILE_EFFECT_IDS)
                            || hasVolatileContext(targetBattlePokemon, "substitute")) {
                        score += 18.0;
                    }
                }
            }
            case "disable" -> {
                // Disable and Torment gain value as the target's damaging movepool shrinks: ≤1
                // move gives the top value, 2 gives the middle, 3 or more gives the least.
                score += damagingMoves <= 1 ? 42.0 : damagingMoves == 2 ? 24.0 : 8.0;
                if (incomingFraction >= 0.45) {
                    score += 16.0;
                }
            }
            case "torment" -> {
                score += damagingMoves <= 1 ? 36.0 : damagingMoves == 2 ? 20.0 : 6.0;
                if (hasKnownChoiceItem(target)) {
                    score += 28.0;
                }
                if (incomingFraction >= 0.45) {
                    score += 12.0;
                }
            }
            default -> {
                return 0.0;
            }
        }

        if (hpFraction(target) >= settings.statusOpeningHighHpThreshold) {
            score += 8.0;
        }
        // This scorer applies the closing penalty at full weight. The other scorers scale it by
        // 0.55, 0.20, 0.60 or 0.90.
        score -= closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves,
                false
        );
        return score;
    }

    // Penalty for spending a turn on utility when an attack could likely finish the target
    private double closingPressurePenalty(Pokemon attacker,
                                          @Nullable BattlePokemon attackerBattlePokemon,
                                          @Nullable Pokemon target,
                                          @Nullable BattlePokemon targetBattlePokemon,
                                          @Nullable PokemonBattle battle,
                                          List<InBattleMove> availableMoves,
                                          boolean defensiveMove) {
        if (target == null || availableMoves == null || availableMoves.isEmpty()) {
            return 0.0;
        }

        double targetHp = hpFraction(target);
        double selfHp = hpFraction(attacker);
        double bestDamageFraction = bestEstimatedDamageFraction(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves
        );
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        double penalty = 0.0;

        // The tiers are exclusive, checked from strongest to weakest, so at most one of 60, 28 or
        // 16 applies.
        if (hasLikelyKoDamageOption(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves) && targetHp <= 0.6F) {
            penalty += 60.0;
        } else if (bestDamageFraction >= 0.90 && targetHp <= 0.7F) {
            penalty += 28.0;
        } else if (bestDamageFraction >= 0.70 && selfHp >= 0.6F && targetHp <= 0.55F) {
            penalty += 16.0;
        }

        // For a defensive move under threat, the penalty keeps 35% of its value. For example, 60
        // becomes 21.
        if (defensiveMove && (selfHp <= 0.35F || incomingFraction >= 0.55)) {
            penalty *= 0.35;
        }
        return penalty;
    }

    /**
     * Rewards stalling while foe-side or field conditions that favour the target are about to
     * expire. Fewer remaining turns give a larger bonus.
     */
    private double stallableOpponentWindowScore(Pokemon attacker,
                                                @Nullable BattlePokemon attackerBattlePokemon,
                                                @Nullable Pokemon target,
                                                @Nullable BattlePokemon targetBattlePokemon,
                                                @Nullable PokemonBattle battle,
                                                BattleSide foeSide) {
        double score = 0.0;

        int foeTailwindTurns = remainingSideConditionTurns(
                foeSide,
                battle,
                BattleContext.Type.TAILWIND,
                "tailwind",
                TAILWIND_DURATION_TURNS
        );
        // Tailwind only counts when the target is currently faster than the attacker.
        if (foeTailwindTurns > 0 && target != null
                && getEffectiveSpeedStat(target, targetBattlePokemon, battle)
                > getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
            score += foeTailwindTurns <= 1 ? 20.0 : 12.0;
        }

        int foeReflectTurns = remainingSideConditionTurns(
                foeSide,
                battle,
                BattleContext.Type.SCREEN,
                "reflect",
                SCREEN_DURATION_TURNS
        );
        int foeLightScreenTurns = remainingSideConditionTurns(
                foeSide,
                battle,
                BattleContext.Type.SCREEN,
                "lightscreen",
                SCREEN_DURATION_TURNS
        );
        int foeVeilTurns = remainingSideConditionTurns(
                foeSide,
                battle,
                BattleContext.Type.SCREEN,
                "auroraveil",
                SCREEN_DURATION_TURNS
        );
        // Screens are scored once, using whichever screen lasts longest.
        int foeScreenTurns = Math.max(foeVeilTurns, Math.max(foeReflectTurns, foeLightScreenTurns));
        if (foeScreenTurns > 0) {
            score += foeScreenTurns <= 1 ? 18.0 : 10.0;
        }

        int roomTurns = remainingBattleConditionTurns(battle, BattleContext.Type.ROOM, "trickroom", TRICK_ROOM_DURATION_TURNS);
        // Trick Room reverses speed order, so it counts against the attacker only when the
        // attacker is the faster one.
        if (roomTurns > 0 && target != null
                && getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)
                > getEffectiveSpeedStat(target, targetBattlePokemon, battle)) {
            score += roomTurns <= 1 ? 22.0 : 12.0;
        }

        int weatherTurns = remainingBattleConditionTurns(battle, BattleContext.Type.WEATHER, currentWeatherId(battle), WEATHER_DURATION_TURNS);
        // Weather is only considered in its last two turns, and only when it helps the target
        // more. For example, a benefit gap of 20 adds 6 + 10 = 16.
        if (weatherTurns > 0 && weatherTurns <= 2 && target != null) {
            double targetWeatherBenefit = currentWeatherBenefitScore(target, targetBattlePokemon, battle);
            double attackerWeatherBenefit = currentWeatherBenefitScore(attacker, attackerBattlePokemon, battle);
            if (targetWeatherBenefit > attackerWeatherBenefit) {
                score += 6.0 + (targetWeatherBenefit - attackerWeatherBenefit) * 0.50;
            }
        }

        int terrainTurns = remainingBattleConditionTurns(battle, BattleContext.Type.TERRAIN, currentTerrainId(battle), TERRAIN_DURATION_TURNS);
        // Terrain uses the same rule as weather above.
        if (terrainTurns > 0 && terrainTurns <= 2 && target != null) {
            double targetTerrainBenefit = currentTerrainBenefitScore(target, targetBattlePokemon, battle);
            double attackerTerrainBenefit = currentTerrainBenefitScore(attacker, attackerBattlePokemon, battle);
            if (targetTerrainBenefit > attackerTerrainBenefit) {
                score += 6.0 + (targetTerrainBenefit - attackerTerrainBenefit) * 0.50;
            }
        }

        return score;
    }

    /**
     * Scores speed-control and other tactical moves. Returns 0 without a target.
     */
    private double scoreTacticalUtilityMove(String normalizedMoveId, Pokemon attacker, @Nullable Pokemon target) {
        if (target == null) {
            return 0.0;
        }

        float targetHp = hpFraction(target);
        double score = 12.0;

        if (targetHp >= settings.statusOpeningHighHpThreshold) {
            score += 14.0;
        } else if (targetHp <= settings.statusOpeningKoLowHpThreshold) {
            score -= 18.0;
        }

        if (SPEED_CONTROL_UTILITY_MOVES.contains(normalizedMoveId)) {
            // Raw speed stats are compared here, so boosts and field effects are ignored, unlike
            // the paralysis branch in scoreStatusMove.
            int attackerSpeed = attacker.getStat(Stats.SPEED);
            int targetSpeed = target.getStat(Stats.SPEED);
            if (targetSpeed > attackerSpeed) {
                score += settings.statusOpeningParalysisSpeedBonus * 0.55;
            } else if (targetSpeed == attackerSpeed) {
                score += settings.statusOpeningParalysisSpeedBonus * 0.20;
            } else {
                // Slowing a target that is already slower wastes the turn.
                score -= 16.0;
            }
        } else {
            score += 10.0;
        }
        return score;
    }

    /**
     * Scores moves that inflict a major status. A null target gives −8. Ids that map to no status
     * key score 0.
     */
    private double scoreStatusMove(String moveId, Pokemon attacker,
                                   @Nullable BattlePokemon attackerBattlePokemon,
                                   @Nullable Pokemon target,
                                   @Nullable BattlePokemon targetBattlePokemon,
                                   @Nullable PokemonBattle battle,
                                   List<InBattleMove> availableMoves) {
        if (target == null) {
            return -8.0;
        }

        double score = 0.0;
        String normalizedMoveId = normalizeKey(moveId);
        String statusKey = resolveStatusMoveKey(normalizedMoveId);
        if (statusKey == null) {
            return score;
        }

        if (!hasAnyMajorStatus(target, targetBattlePokemon)) {
            score += settings.statusNoStatusBonus;
        } else {
            score -= settings.statusAlreadyStatusPenalty;
        }
        // This large penalty is meant to outweigh any status bonus when the attacker should cure
        // itself first.
        if (hasUrgentSelfStatusCureOpportunity(attacker, attackerBattlePokemon, availableMoves)) {
            score -= 140.0;
        }

        // The penalty fires if either the current HP or the last recorded HP of the opponent is at
        // or below a quarter.
        if (hpFraction(target) <= 0.25F || lastKnownOpponentHpFraction <= 0.25F) {
            score -= settings.statusLowHpPenalty;
        }

        double closingPenalty = closingPressurePenalty(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves,
                false
        );
        double incomingFraction = bestEstimatedIncomingDamageFraction(
                target,
                targetBattlePokemon,
                attacker,
                attackerBattlePokemon,
                battle
        );
        int targetRecoveryMoves = countKnownRecoveryMoves(target);
        int targetUtilityMoves = countKnownNonDamagingMoves(target);
        int targetSetupMoves = countKnownNonDamagingSetupMoves(target);
        int targetProtectMoves = countKnownMovesInSet(target, PROTECT_UTILITY_MOVES);

        switch (normalizeKey(normalizedMoveId)) {
            case "willowisp" -> {
                if (isLikelyPhysicalAttacker(target)) {
                    score += 24.0;
                } else if (isLikelySpecialAttacker(target)) {
                    score -= 12.0;
                }
                if (countKnownPhysicalDamagingMoves(target) >= 2) {
                    score += 12.0;
                }
                if (incomingFraction >= 0.45) {
                    score += 14.0;
                }
            }
            case "toxic", "poisonpowder", "poisongas" -> {
                if (hpFraction(target) >= 0.65F) {
                    score += 22.0;
                }
                score += targetRecoveryMoves * 10.0 + targetProtectMoves * 8.0;
                if (hasProtectSynergyMove(availableMoves) || hasLingeringTrapMove(availableMoves)
                        || hasMoveInAvailableSet(availableMoves, "leechseed")) {
                    score += 14.0;
                }
                score += toxicPlanPressureBonus(
                        attacker,
                        attackerBattlePokemon,
                        target,
                        targetBattlePokemon,
                        battle,
                        availableMoves
                );
            }
            case "thunderwave", "glare", "nuzzle", "stunspore" -> {
                // Under Trick Room, slowing the target helps it move first, so paralysis loses
                // value.
                if ("trickroom".equals(currentRoomId(battle))) {
                    score -= 16.0;
                } else if (getEffectiveSpeedStat(target, targetBattlePokemon, battle)
                        > getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
                    score += settings.statusOpeningParalysisSpeedBonus * 0.60;
                }
                score += paralysisPlanPressureBonus(
                        attacker,
                        attackerBattlePokemon,
                        target,
                        targetBattlePokemon,
                        battle,
                        availableMoves
                );
            }
            case "leechseed" -> {
                if (hpFraction(target) >= 0.60F) {
                    score += 20.0;
                }
                score += targetRecoveryMoves * 8.0 + targetUtilityMoves * 4.0;
                if (hasProtectSynergyMove(availableMoves) || hasPassiveRecoveryItem(attacker)
                        || SUBSTITUTE_UTILITY_MOVES.stream().anyMatch(id -> hasMoveInAvailableSet(availableMoves, id))) {
                    score += 14.0;
                }
            }
            default -> {
                // Ids without a specific case only gain extra value when their status is sleep.
                if (isSleepStatus(normalizeKey(statusKey))) {
                    score += targetUtilityMoves * 4.0;
                    score += targetSetupMoves * 6.0;
                    if (hpFraction(target) >= 0.60F) {
                        score += 10.0;
                    }
                }
            }
        }
        // Poison moves are excluded from this danger bonus. Their value comes from the long-term
        // toxic plan instead.
        if (incomingFraction >= 0.55 && !"toxic".equals(normalizedMoveId)
                && !"poisonpowder".equals(normalizedMoveId) && !"poisongas".equals(normalizedMoveId)) {
            score += 8.0;
        }

        // The closing penalty was computed before the switch and is applied at 90% weight.
        score -= closingPenalty * 0.90;
        return score;
    }

    // Rolls against the configured mistake chance; true means immune choices must be avoided this time.
    private boolean shouldStrictlyAvoidImmuneChoices() {
        // The chance is clamped to 0..1 first. A chance of 0 or below always means strict.
        // Otherwise strict is returned when the roll reaches the chance, so 0.25 gives strict
        // about 75% of the time. A chance of 1.0 never gives strict, since nextDouble stays below
        // 1.
        double chance = Math.max(0.0, Math.min(1.0, settings.immuneMoveMistakeChance));
        return chance <= 0.0 || RANDOM.nextDouble() >= chance;
    }

    /**
     * Fallback immunity check with no battle context. Damaging moves check the ability, then
     * typing, then special abilities. Status-pressure utility moves are stopped by a substitute or
     * by battle state. Other status moves are blocked by an existing major status, abilities,
     * status rules, and Electric paralysis against Ground.
     */
    private boolean isHardImmune(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        if (target == null) {
            return false;
        }

        String normalizedMoveId = normalizeKey(moveId);
        if (isSelfSetupCurse(normalizedMoveId, attacker, null)) {
            return false;
        }

        ElementalType moveType = resolveMoveType(moveTemplate, attacker);
        if (isDamagingMove(moveTemplate)) {
            String moveTypeKey = typeKey(moveType);
            String abilityKey = normalizeKey(target.getAbility() != null ? target.getAbility().getName() : "");

            String immuneTypeByAbility = FALLBACK_TYPE_IMMUNE_ABILITIES.get(abilityKey);
            // A Ground move against a target held down by a smackdown-style context ignores both
            // Levitate and the Flying typing. The ability and typing checks below honour this
            // flag.
            boolean suppressGroundImmunity = suppressGroundImmunity(moveType, targetBattlePokemon);
            if (!moveTypeKey.isBlank() && moveTypeKey.equals(immuneTypeByAbility)
                && !(suppressGroundImmunity && "levitate".equals(abilityKey))) {
                return true;
            }

            Set<String> immuneTyping = FALLBACK_TYPE_IMMUNITIES.get(moveTypeKey);
            if (immuneTyping != null) {
                for (ElementalType targetType : getCurrentTypes(target, targetBattlePokemon)) {
                    String targetTypeKey = typeKey(targetType);
                    // A grounded Flying type loses only its Flying-based immunity; any other type
                    // it has is still checked.
                    if (suppressGroundImmunity && "flying".equals(targetTypeKey)) {
                        continue;
                    }

                    if (immuneTyping.contains(targetTypeKey)) {
                        return true;
                    }
                }
            }

            if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
                return true;
            }

            return false;
        }

        if (isStatusPressureUtilityMove(normalizedMoveId)) {
            if (targetBattlePokemon != null && hasVolatileContext(targetBattlePokemon, "substitute")) {
                return true;
            }
            if (isStatusPressureUtilityMoveBlockedByBattleState(normalizedMoveId, targetBattlePokemon)) {
                return true;
            }
            return isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType);
        }

        String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, null);
        if (statusKey == null) {
            return false;
        }

        String normalizedStatus = normalizeKey(statusKey);
        // A target with a major status cannot take another non-volatile one, but volatile statuses
        // can still land.
        if (hasAnyMajorStatus(target, targetBattlePokemon) && NON_VOLATILE_STATUS_KEYS.contains(normalizedStatus)) {
            return true;
        }

        if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
            return true;
        }

        if (isTypeImmuneByAbility(target, targetBattlePokemon, moveType)) {
            return true;
        }

        if (!fallbackCanAffectWithStatus(statusKey, target, targetBattlePokemon)) {
            return true;
        }

        if ("electric".equals(typeKey(moveType))
            && ("par".equals(normalizedStatus) || "paralysis".equals(normalizedStatus))
            && hasElementalType(target, targetBattlePokemon, ElementalTypes.GROUND)) {
            return true;
        }

        return false;
    }

    private ImmuneReason determineImmuneReason(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable Pokemon target) {
        return determineImmuneReason(moveId, moveTemplate, attacker, target, null, null);
    }

    /**
     * Damaging moves can only report DAMAGE_IMMUNE and non-damaging ones only STATUS_IMMUNE. A
     * null target or a self-targeted Curse is never immune.
     */
    private ImmuneReason determineImmuneReason(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable Pokemon target, @Nullable ActiveBattlePokemon targetActive, @Nullable PokemonBattle battle) {
        if (target == null) {
            return ImmuneReason.NONE;
        }

        String normalizedMoveId = normalizeKey(moveId);
        if (isSelfSetupCurse(normalizedMoveId, attacker, null)) {
            return ImmuneReason.NONE;
        }

        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        ElementalType moveType = resolveMoveType(moveId, moveTemplate, attacker, null, battle);
        if (isDamagingMove(moveTemplate)) {
            if (isTypeImmuneByAbility(target, targetBattlePokemon, moveType)) {
                return ImmuneReason.DAMAGE_IMMUNE;
            }
            if (isTypeImmuneByTyping(target, targetBattlePokemon, moveType)) {
                return ImmuneReason.DAMAGE_IMMUNE;
            }
            if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
                return ImmuneReason.DAMAGE_IMMUNE;
            }
            return ImmuneReason.NONE;
        }

        if (isStatusPressureUtilityMove(normalizedMoveId)) {
            if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
                return ImmuneReason.STATUS_IMMUNE;
            }
            if (targetBattlePokemon != null && hasVolatileContext(targetBattlePokemon, "substitute")) {
                return ImmuneReason.STATUS_IMMUNE;
            }
            if (isStatusPressureUtilityMoveBlockedByBattleState(normalizedMoveId, targetBattlePokemon)) {
                return ImmuneReason.STATUS_IMMUNE;
            }
            return ImmuneReason.NONE;
        }

        String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, null);
        if (statusKey == null) {
            return ImmuneReason.NONE;
        }

        if (hasAnyMajorStatus(target, targetBattlePokemon) && NON_VOLATILE_STATUS_KEYS.contains(normalizeKey(statusKey))) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        if (isBlockedBySpecialAbility(moveId, moveTemplate, target, targetBattlePokemon, moveType)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        if (isTypeImmuneByAbility(target, targetBattlePokemon, moveType)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        if (!canAffectWithStatus(statusKey, target, targetBattlePokemon)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        // Battle-state blocks need both the battle and the active slot, so the four-argument
        // overload always skips them.
        if (battle != null && targetActive != null && isStatusBlockedByBattleState(moveId, moveTemplate, attacker, target, targetActive, battle)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        if (moveType != null && ElementalTypes.ELECTRIC.equals(moveType)
            && (statusKey.equals("par") || statusKey.equals("paralysis"))
            && isTypeImmuneByTyping(target, targetBattlePokemon, moveType)) {
            return ImmuneReason.STATUS_IMMUNE;
        }
        return ImmuneReason.NONE;
    }

    /**
     * A substitute blocks every resolved status move. A volatile status is blocked only when the
     * same effect is already present. A non-volatile status is also blocked by Safeguard on the
     * target's side or by terrain.
     */
    private boolean isStatusBlockedByBattleState(String moveId, MoveTemplate moveTemplate, Pokemon attacker, Pokemon target, ActiveBattlePokemon targetActive, PokemonBattle battle) {
        if (isDamagingMove(moveTemplate)) {
            return false;
        }

        String statusKey = resolveStatusMoveKey(normalizeKey(moveId));
        if (statusKey == null) {
            return false;
        }

        String normalizedStatusKey = normalizeKey(statusKey);
        boolean nonVolatileStatus = NON_VOLATILE_STATUS_KEYS.contains(normalizedStatusKey);
        BattlePokemon targetBattlePokemon = targetActive.getBattlePokemon();
        if (targetBattlePokemon == null) {
            return false;
        }

        if (hasVolatileContext(targetBattlePokemon, "substitute")) {
            return true;
        }

        // Each volatile status matches under both of its spellings, for example "confuse" against
        // a "confusion" context.
        if (!nonVolatileStatus && hasEquivalentVolatileStatus(targetBattlePokemon, normalizedStatusKey)) {
            return true;
        }

        if (!nonVolatileStatus) {
            return false;
        }

        if (hasSideContext(targetActive.getSide(), BattleContext.Type.MISC, "safeguard")) {
            return true;
        }

        String terrain = currentTerrainId(battle);
        if (terrain.isBlank()) {
            return false;
        }

        // Terrain only protects grounded Pokemon.
        if (!isGrounded(target, targetBattlePokemon)) {
            return false;
        }

        if ("mistyterrain".equals(terrain)) {
            return true;
        }

        // Electric Terrain stops only sleep; Misty Terrain stops every non-volatile status.
        return isSleepStatus(normalizedStatusKey)
            && "electricterrain".equals(terrain);
    }

    private boolean hasEquivalentVolatileStatus(BattlePokemon targetBattlePokemon, String normalizedStatusKey) {
        return switch (normalizedStatusKey) {
            case "confuse", "confusion" -> hasAnyVolatileContext(targetBattlePokemon, Set.of("confusion", "confuse"));
            case "cursed", "curse" -> hasAnyVolatileContext(targetBattlePokemon, Set.of("curse", "cursed"));
            case "leech", "leechseed" -> hasAnyVolatileContext(targetBattlePokemon, Set.of("leechseed", "leech"));
            default -> false;
        };
    }

    private boolean isSleepStatus(String normalizedStatusKey) {
        return "slp".equals(normalizedStatusKey) || "sleep".equals(normalizedStatusKey);
    }

    /**
     * Forced grounding is checked first, so it outweighs Flying typing, Levitate, Magnet Rise and
     * Telekinesis.
     */
    private boolean isGrounded(Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        if (isForcedGrounded(targetBattlePokemon)) {
            return true;
        }

        if (hasElementalType(target, targetBattlePokemon, ElementalTypes.FLYING)) {
            return false;
        }

        String abilityKey = normalizeKey(target.getAbility() != null ? target.getAbility().getName() : "");
        if ("levitate".equals(abilityKey)) {
            return false;
        }

        if (targetBattlePokemon != null && hasAnyVolatileContext(targetBattlePokemon, Set.of("magnetrise", "telekinesis"))) {
            return false;
        }

        return true;
    }

    private boolean isForcedGrounded(@Nullable BattlePokemon targetBattlePokemon) {
        return targetBattlePokemon != null && hasAnyVolatileContext(targetBattlePokemon, SMACKDOWN_EFFECT_CONTEXTS);
    }

    private boolean suppressGroundImmunity(@Nullable ElementalType moveType, @Nullable BattlePokemon targetBattlePokemon) {
        return moveType != null
            && ElementalTypes.GROUND.equals(moveType)
            && isForcedGrounded(targetBattlePokemon);
    }

    private boolean hasSideContext(BattleSide side, BattleContext.Type bucketType, String effectId) {
        if (side == null || side.getContextManager() == null) {
            return false;
        }
        Collection<BattleContext> contexts = side.getContextManager().get(bucketType);
        return contextsContainAny(contexts, Set.of(normalizeKey(effectId)));
    }

    /**
     * Returns "" when there is no battle, no manager or no terrain. Otherwise it returns the
     * normalized id of the last context in the bucket.
     */
    private String currentTerrainId(PokemonBattle battle) {
        if (battle == null || battle.getContextManager() == null) {
            return "";
        }
        Collection<BattleContext> terrainContexts = battle.getContextManager().get(BattleContext.Type.TERRAIN);
        if (terrainContexts == null || terrainContexts.isEmpty()) {
            return "";
        }

        // The last context in the bucket is taken as the current one.
        BattleContext latest = null;
        for (BattleContext context : terrainContexts) {
            latest = context;
        }
        return latest == null ? "" : normalizeKey(latest.getId());
    }

    /**
     * Same last-entry rule as terrain, for the weather bucket.
     */
    private String currentWeatherId(@Nullable PokemonBattle battle) {
        if (battle == null || battle.getContextManager() == null) {
            return "";
        }
        Collection<BattleContext> weatherContexts = battle.getContextManager().get(BattleContext.Type.WEATHER);
        if (weatherContexts == null || weatherContexts.isEmpty()) {
            return "";
        }

        BattleContext latest = null;
        for (BattleContext context : weatherContexts) {
            latest = context;
        }
        return latest == null ? "" : normalizeKey(latest.getId());
    }

    /**
     * Same last-entry rule as terrain, for the room bucket.
     */
    private String currentRoomId(@Nullable PokemonBattle battle) {
        if (battle == null || battle.getContextManager() == null) {
            return "";
        }
        Collection<BattleContext> roomContexts = battle.getContextManager().get(BattleContext.Type.ROOM);
        if (roomContexts == null || roomContexts.isEmpty()) {
            return "";
        }

        BattleContext latest = null;
        for (BattleContext context : roomContexts) {
            latest = context;
        }
        return latest == null ? "" : normalizeKey(latest.getId());
    }

    @Nullable
    private BattleSide getSide(@Nullable BattlePokemon battlePokemon) {
        return battlePokemon == null || battlePokemon.getActor() == null ? null : battlePokemon.getActor().getSide();
    }

    /**
     * A null battle or battle id maps to "". A first call with such a battle therefore matches the
     * initial key and resets nothing.
     */
    private void resetDecisionMemoryIfBattleChanged(PokemonBattle battle) {
        String battleIdKey = battle == null || battle.getBattleId() == null ? "" : battle.getBattleId().toString();
        if (battleIdKey.equals(lastBattleIdKey)) {
            return;
        }

        lastBattleIdKey = battleIdKey;
        lastKnownOpponentHpFraction = 1.0f;
        lastSelectedMoveKey = "";
        sameMoveStreak = 0;
        lastLingeringTrapTargetKey = "";
        // Integer.MIN_VALUE marks that no turn has been recorded, so later turn-gap checks cannot
        // be met by accident.
        lastLingeringTrapTurn = Integer.MIN_VALUE;
        lastTerrainMoveKey = "";
        lastTerrainTurn = Integer.MIN_VALUE;
    }

    @Nullable
    private ActiveBattlePokemon getActiveBattlePokemon(@Nullable BattlePokemon battlePokemon) {
        if (battlePokemon == null || battlePokemon.getActor() == null) {
            return null;
        }

        // The match is by reference first, then by UUID, so a different BattlePokemon instance for
        // the same Pokemon is still found.
        for (ActiveBattlePokemon activeBattlePokemon : battlePokemon.getActor().getActivePokemon()) {
            if (activeBattlePokemon == null) {
                continue;
            }
            BattlePokemon activeBattlePokemonRef = activeBattlePokemon.getBattlePokemon();
            if (activeBattlePokemonRef == battlePokemon) {
                return activeBattlePokemon;
            }
            if (activeBattlePokemonRef != null && battlePokemon.getUuid().equals(activeBattlePokemonRef.getUuid())) {
                return activeBattlePokemon;
            }
        }
        return null;
    }

    private boolean hasAnySideContext(BattleSide side, BattleContext.Type bucketType, Set<String> effectIds) {
        if (side == null || side.getContextManager() == null) {
            return false;
        }
        if (effectIds == null || effectIds.isEmpty()) {
            return false;
        }

        Collection<BattleContext> contexts = side.getContextManager().get(bucketType);
        return contextsContainAny(contexts, effectIds);
    }

    /**
     * Counts matching entries rather than testing presence, so stacked layers of one hazard each
     * add one. Returns 0 for a null side, manager or bucket, or a blank id.
     */
    private int countSideContexts(BattleSide side, BattleContext.Type bucketType, String effectId) {
        if (side == null || side.getContextManager() == null || effectId == null || effectId.isBlank()) {
            return 0;
        }

        Collection<BattleContext> contexts = side.getContextManager().get(bucketType);
        if (contexts == null || contexts.isEmpty()) {
            return 0;
        }

        String expected = normalizeKey(effectId);
        int count = 0;
        for (BattleContext context : contexts) {
            if (context == null) {
                continue;
            }
            if (expected.equals(normalizeKey(context.getId()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every hazard context counts, whatever its kind or layer.
     */
    private int totalHazardCount(BattleSide side) {
        if (side == null || side.getContextManager() == null) {
            return 0;
        }

        Collection<BattleContext> contexts = side.getContextManager().get(BattleContext.Type.HAZARD);
        return contexts == null ? 0 : contexts.size();
    }

    /**
     * Counts party members with health above zero across every actor on the side. Null actors,
     * lists and entries are skipped.
     */
    private int remainingPokemonCount(BattleSide side) {
        if (side == null || side.getActors() == null) {
            return 0;
        }

        int count = 0;
        for (BattleActor actor : side.getActors()) {
            if (actor == null || actor.getPokemonList() == null) {
                continue;
            }
            for (BattlePokemon partyMon : actor.getPokemonList()) {
                if (partyMon != null && partyMon.getHealth() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Normalizes the single id, unlike hasAnyVolatileContext, which expects normalized ids.
     */
    private boolean hasVolatileContext(BattlePokemon battlePokemon, String effectId) {
        return hasAnyVolatileContext(battlePokemon, Set.of(normalizeKey(effectId)));
    }

    private boolean hasAnyVolatileContext(BattlePokemon battlePokemon, Set<String> effectIds) {
        if (battlePokemon == null || battlePokemon.getContextManager() == null) {
            return false;
        }
        Collection<BattleContext> contexts = battlePokemon.getContextManager().get(BattleContext.Type.VOLATILE);
        return contextsContainAny(contexts, effectIds);
    }

    /**
     * Only the context id is normalized here, so every entry in effectIds must already be in
     * normalized form or it will never match.
     */
    private boolean contextsContainAny(@Nullable Collection<BattleContext> contexts, Set<String> effectIds) {
        if (contexts == null || contexts.isEmpty() || effectIds.isEmpty()) {
            return false;
        }

        for (BattleContext context : contexts) {
            if (context == null) {
                continue;
            }
            if (effectIds.contains(normalizeKey(context.getId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 for non-damaging moves and for any effectiveness of 0 or less, so immune targets
     * never produce a damage figure.
     */
    private double estimateDamage(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            double effectiveness) {
        if (!isDamagingMove(moveTemplate) || effectiveness <= 0) {
            return 0;
        }

        // Fixed-damage moves return here, so none of the stat, STAB, weather or item multipliers
        // apply to them.
        Double fixedDamage = estimateFixedDamage(moveId, attacker, target);
        if (fixedDamage != null) {
            return fixedDamage;
        }

        String normalizedMoveId = normalizeKey(moveId);
        boolean physicalMove = isEffectivelyPhysicalMove(normalizedMoveId, moveTemplate, attacker,
                attackerBattlePokemon, battle);
        boolean specialMove = !physicalMove;
        ElementalType moveType = resolveMoveType(moveId, moveTemplate, attacker, attackerBattlePokemon, battle);
        Stat attackingStatKey = resolveAttackingStat(moveId, moveTemplate, attacker, attackerBattlePokemon, target,
                targetBattlePokemon, battle);
        Stat defendingStatKey = resolveDefendingStat(moveId, moveTemplate, attacker, attackerBattlePokemon, target,
                targetBattlePokemon, battle);
        // The source Pokemon and its battle state must switch together, or the target's base stat
        // would be read with the attacker's boosts.
        Pokemon attackingStatSource = FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId) ? target : attacker;
        BattlePokemon attackingStatBattlePokemon = FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId) ? targetBattlePokemon
                : attackerBattlePokemon;

        double power = resolveEffectivePower(moveId, moveTemplate, attacker, attackerBattlePokemon, target,
                targetBattlePokemon, battle);
        // A resolved power of zero or less ends the estimate before any multiplier can turn it
        // into a nonzero value.
        if (power <= 0.0) {
            return 0.0;
        }

        power *= resolveAttackerAbilityPowerMultiplier(moveId, moveTemplate, attacker, target, moveType, battle, power,
                effectiveness, physicalMove, specialMove);
        power *= resolveAttackerItemPowerMultiplier(moveId, moveTemplate, attacker, moveType, effectiveness);

        double attackingStat = getBattleAdjustedStat(attackingStatSource, attackingStatBattlePokemon, attackingStatKey,
                hasAbility(target, "unaware"));
        attackingStat *= resolveAttackerAbilityStatMultiplier(attacker, attackerBattlePokemon, battle, attackingStatKey,
                moveType, physicalMove, specialMove, FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId));
        attackingStat *= resolveAttackerItemStatMultiplier(attacker, attackerBattlePokemon, battle, attackingStatKey,
                FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId));

        double defendingStat = getBattleAdjustedStat(target, targetBattlePokemon, defendingStatKey,
                hasAbility(attacker, "unaware"));
        defendingStat *= resolveDefenderAbilityStatMultiplier(target, targetBattlePokemon, battle, defendingStatKey,
                physicalMove, specialMove);
        defendingStat *= resolveDefenderItemStatMultiplier(target, targetBattlePokemon, battle, defendingStatKey,
                physicalMove, specialMove);

        // The floor of 1 keeps a zero defence from dividing by zero. The clamp then bounds the
        // ratio; with a range of 0.5 to 2.0, 300/100 = 3.0 becomes 2.0.
        double atkDefRatio = attackingStat / Math.max(1.0, defendingStat);
        atkDefRatio = Math.max(settings.minAtkDefRatio, Math.min(atkDefRatio, settings.maxAtkDefRatio));

        double stab = resolveStabMultiplier(attacker, moveType);

        // Burn halves physical damage, except for facade or an attacker with guts.
        double burnModifier = (physicalMove && isBurned(attacker, attackerBattlePokemon)
                && !"facade".equals(normalizedMoveId)
                && !hasAbility(attacker, "guts")) ? 0.5 : 1.0;

        double adjustedEffectiveness = effectiveness
                * resolveAttackerAbilityEffectivenessMultiplier(attacker, effectiveness)
                * resolveDefenderAbilityEffectivenessMultiplier(target, moveType, effectiveness);
        double abilityDamageMultiplier = resolveDefenderAbilityDamageMultiplier(moveId, moveTemplate, target, moveType,
                effectiveness, physicalMove, specialMove);
        double weatherDamageMultiplier = resolveWeatherDamageMultiplier(moveId, moveType, battle);
        double fieldPowerDampeningMultiplier = resolveFieldPowerDampeningMultiplier(moveType, battle);
        double itemDamageMultiplier = resolveDefenderItemDamageMultiplier(normalizedMoveId, target, moveType,
                effectiveness, physicalMove, specialMove);
        double multiHitMultiplier = expectedMultiHitCount(normalizedMoveId, attacker);
        double estimatedDamage = power * atkDefRatio * adjustedEffectiveness * stab * burnModifier
                * abilityDamageMultiplier * weatherDamageMultiplier * fieldPowerDampeningMultiplier
                * itemDamageMultiplier * multiHitMultiplier;

        // At 0.999 or more of full HP a lethal single hit is capped one below current health; with
        // 120 HP and a 200 estimate the result is 119. Multi-hit moves are left uncapped.
        if (hasHeldItem(target, "focus_sash") && hpFraction(target) >= 0.999f
                && estimatedDamage >= target.getCurrentHealth()
                && !MULTI_HIT_MOVE_IDS.contains(normalizedMoveId)) {
            estimatedDamage = Math.max(1.0, target.getCurrentHealth() - 1.0);
        }

        return estimatedDamage;
    }

    private double statusOpeningBias(InBattleMove move, MoveTemplate moveTemplate, Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target, @Nullable ActiveBattlePokemon targetActive, PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        // Returns an additive score bias for using a status or utility move now, 0 when the move
        // does not qualify.
        String moveId = move.getId();
        String normalizedMoveId = normalizeKey(moveId);

        boolean priorityLingeringTrapMove = isPriorityLingeringTrapMove(normalizedMoveId);
        // Damaging moves get no bias, except priority lingering trap moves, which continue through
        // the trap branch.
        if (isDamagingMove(moveTemplate) && !priorityLingeringTrapMove) {
            return 0.0;
        }

        String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, attackerBattlePokemon);
        boolean tacticalUtilityMove = isRecognizedTacticalUtilityMove(normalizedMoveId);
        boolean statusPressureUtilityMove = isStatusPressureUtilityMove(normalizedMoveId);
        boolean setupUtilityMove = isSetupUtilityMoveId(normalizedMoveId);
        boolean fieldSetupUtilityMove = FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId);
        boolean priorityWeatherMove = isPriorityWeatherUtilityMove(normalizedMoveId);
        boolean priorityTerrainMove = isPriorityTerrainUtilityMove(normalizedMoveId);

        if (statusKey == null && !tacticalUtilityMove && !statusPressureUtilityMove && !setupUtilityMove
                && !fieldSetupUtilityMove && !priorityWeatherMove && !priorityTerrainMove && !priorityLingeringTrapMove) {
            return 0.0;
        }

        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        // A target that already has a major status gains nothing from another status move.
        if (statusKey != null && hasAnyMajorStatus(target, targetBattlePokemon)) {
            return 0.0;
        }

        // Status moves are dropped against immune targets; every other kind of
        // utility move must show it is useful in the current board state.
        if (statusKey != null) {
            // Both immunity checks must pass; either one alone can veto the move.
            if (determineImmuneReason(moveId, moveTemplate, attacker, target, targetActive, battle) != ImmuneReason.NONE) {
                return 0.0;
            }
            if (isHardImmune(moveId, moveTemplate, attacker, target,
                    targetActive != null ? targetActive.getBattlePokemon() : null)) {
                return 0.0;
            }
        } else if (statusPressureUtilityMove) {
            if (!isUsefulStatusPressureUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle)) {
                return 0.0;
            }
        } else if (setupUtilityMove) {
            if (!isUsefulSetupUtilityMove(normalizedMoveId, attackerBattlePokemon, attacker, target, targetBattlePokemon)) {
                return 0.0;
            }
        } else if (fieldSetupUtilityMove) {
            // In this chain the board score only acts as a gate. It is computed again further down
            // to size the bonus.
            double boardUtilityScore = scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon,
                    target, targetActive != null ? targetActive.getBattlePokemon() : null, battle, availableMoves);
            if (boardUtilityScore <= 0.0) {
                return 0.0;
            }
        } else if (priorityWeatherMove) {
            double boardUtilityScore = scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon,
                    target, targetActive != null ? targetActive.getBattlePokemon() : null, battle, availableMoves);
            if (boardUtilityScore <= 0.0) {
                return 0.0;
            }
        } else if (priorityTerrainMove) {
            double boardUtilityScore = scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon,
                    target, targetActive != null ? targetActive.getBattlePokemon() : null, battle, availableMoves);
            if (boardUtilityScore <= 0.0) {
                return 0.0;
            }
        } else if (priorityLingeringTrapMove) {
            // Trap scoring needs the foe side, so without a side the move gets no bias.
            BattleSide allySide = getSide(attackerBattlePokemon);
            BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
            if (foeSide == null) {
                return 0.0;
            }
            double trapUtilityScore = scoreDamagingLingeringTrapMove(normalizedMoveId, attacker, attackerBattlePokemon,
                    target, targetBattlePokemon, battle, foeSide, availableMoves);
            if (trapUtilityScore <= 0.0) {
                return 0.0;
            }
        } else {
            if (!isUsefulTacticalUtilityMove(normalizedMoveId, attacker, target, targetBattlePokemon)) {
                return 0.0;
            }
        }

        int viableDamageMoves = countViableDamagingMoves(attacker, attackerBattlePokemon, target, targetActive, battle,
                availableMoves);
        boolean anyLikelyKo = hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon,
                battle, availableMoves);
        float targetHp = hpFraction(target);

        // The first matching category sets the multiplier. Setup is tested after trap here but
        // before field setup in the gating chain, so a move in both groups passes the setup gate
        // and takes the field-setup 0.90.
        double tacticalMultiplier = statusKey != null ? 1.0
                : statusPressureUtilityMove ? 0.82
                        : fieldSetupUtilityMove ? 0.90
                                : priorityWeatherMove ? 1.0
                                        : priorityTerrainMove ? 0.95
                                                : priorityLingeringTrapMove ? 0.90
                                                : setupUtilityMove ? 0.75 : 0.70;

        double bonus = 0.0;

        // One or no usable damaging move makes an opening status or utility move relatively more
        // worth it.
        if (viableDamageMoves <= 1) {
            bonus += settings.statusOpeningSingleDamageBonus * tacticalMultiplier;
        }

        // With a likely KO available and the target at or below the low-HP threshold, a penalty
        // replaces the bonus; non-status moves take 90% of it.
        if (!anyLikelyKo) {
            bonus += settings.statusOpeningNoKoBonus * tacticalMultiplier;
        } else if (targetHp <= settings.statusOpeningKoLowHpThreshold) {
            bonus -= settings.statusOpeningKoLowHpPenalty * (statusKey == null ? 0.90 : 1.0);
        }

        if (targetHp >= settings.statusOpeningHighHpThreshold) {
            bonus += settings.statusOpeningHighHpBonus * (statusKey == null ? 0.85 : 1.0);
        }

        String normalizedStatus = statusKey != null ? normalizeKey(statusKey) : "";
        boolean paralysisMove = "par".equals(normalizedStatus) || "paralysis".equals(normalizedStatus);
        boolean poisonStatusMove = "poison".equals(normalizedStatus) || "tox".equals(normalizedStatus)
                || "toxic".equals(normalizedStatus);
        boolean speedControlMove = SPEED_CONTROL_UTILITY_MOVES.contains(normalizedMoveId);

        // The speed bonus applies only while the attacker is strictly slower than the target.
        if ((paralysisMove || speedControlMove)
                && getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED) < getBattleAdjustedStat(target,
                        targetActive != null ? targetActive.getBattlePokemon() : null, Stats.SPEED)) {
            bonus += settings.statusOpeningParalysisSpeedBonus;
        }

        // The poison plan bonus applies only to these three moves, even when another move resolves
        // to a poison status.
        if (poisonStatusMove
                && ("toxic".equals(normalizedMoveId) || "poisonpowder".equals(normalizedMoveId)
                        || "poisongas".equals(normalizedMoveId))) {
            bonus += toxicPlanPressureBonus(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle,
                    availableMoves);

            // Higher target HP gives a larger share: 85% at or above the high threshold, 40% from
            // 0.45 up, and nothing below that.
            if (targetHp >= settings.statusOpeningHighHpThreshold) {
                bonus += settings.statusOpeningParalysisSpeedBonus * 0.85;
            } else if (targetHp >= 0.45f) {
                bonus += settings.statusOpeningParalysisSpeedBonus * 0.40;
            }

            if (!anyLikelyKo) {
                bonus += settings.statusOpeningParalysisSpeedBonus * 0.55;
            }
        }

        // The board or setup score is recomputed and scaled per category: 0.55 field, 0.70
        // weather, 0.55 terrain, 0.90 trap.
        if (setupUtilityMove) {
            bonus += projectedSetupPressureBonus(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle, availableMoves);
        } else if (fieldSetupUtilityMove) {
            bonus += scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle, availableMoves) * 0.55;
        } else if (priorityWeatherMove) {
            bonus += scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle, availableMoves) * 0.70;
        } else if (priorityTerrainMove) {
            bonus += scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                    targetBattlePokemon, battle, availableMoves) * 0.55;
        } else if (priorityLingeringTrapMove) {
            BattleSide allySide = getSide(attackerBattlePokemon);
            BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
            if (foeSide != null) {
                bonus += scoreDamagingLingeringTrapMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                        targetBattlePokemon, battle, foeSide, availableMoves) * 0.90;
            }
        }

        if (sameMoveStreak >= 2) {
            // For a streak of 3 this adds base + 3 × per-streak, scaled by the tactical
            // multiplier.
            bonus += (settings.statusOpeningRepeatBaseBonus
                    + (sameMoveStreak * settings.statusOpeningRepeatPerStreakBonus)) * tacticalMultiplier;
        }

        // The profile bonus is always added, even when the penalties have already driven the total
        // below zero.
        bonus += settings.statusOpeningProfileBonus * tacticalMultiplier;
        return bonus;
    }

    private double projectedSetupPressureBonus(String normalizedSetupMoveId, Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon, Pokemon target, @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle, List<InBattleMove> availableMoves) {
        // A missing or empty boost entry means the move has no known stat changes and earns
        // nothing.
        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedSetupMoveId);

        if (boosts == null || boosts.isEmpty()) {
            return 0.0;
        }

        int attackBoost = positiveBoostAmount(boosts, Stats.ATTACK);
        int specialAttackBoost = positiveBoostAmount(boosts, Stats.SPECIAL_ATTACK);
        int speedBoost = positiveBoostAmount(boosts, Stats.SPEED);

        // Only positive Attack, Special Attack or Speed boosts count, so a move that only raises
        // defences scores 0.
        if (attackBoost <= 0 && specialAttackBoost <= 0 && speedBoost <= 0) {
            return 0.0;
        }

        boolean hasOffensiveBoost = attackBoost > 0 || specialAttackBoost > 0;
        double currentBestDamage = 0.0;
        double projectedBestDamage = 0.0;

        if (hasOffensiveBoost) {
            // Immune and zero-damage moves are skipped. The current and projected bests may come
            // from different moves.
            for (InBattleMove candidate : availableMoves) {
                MoveTemplate template = resolveMoveTemplate(candidate.getId());
                if (template == null || !isDamagingMove(template)) {
                    continue;
                }

                ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon,
                        battle);
                double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
                if (effectiveness <= 0.0) {
                    continue;
                }

                double currentEstimate = estimateDamage(candidate.getId(), template, attacker, attackerBattlePokemon,
                        target, targetBattlePokemon, battle, effectiveness);
                if (currentEstimate <= 0.0) {
                    continue;
                }

                currentBestDamage = Math.max(currentBestDamage, currentEstimate);
                double projectedEstimate = currentEstimate
                        * projectedSetupDamageMultiplier(template, attackerBattlePokemon, boosts);
                projectedBestDamage = Math.max(projectedBestDamage, projectedEstimate);
            }
        }

        double bonus = 0.0;

        // The boost must add more than 1 HP of projected damage to count at all.
        if (hasOffensiveBoost && currentBestDamage > 0.0 && projectedBestDamage > currentBestDamage + 1.0) {
            // The floor of 1 keeps the ratios finite against a target at 0 HP.
            double targetHealth = Math.max(1.0, target.getCurrentHealth());
            double currentRatio = currentBestDamage / targetHealth;
            double projectedRatio = projectedBestDamage / targetHealth;

            if (currentRatio <= 0.90) {
                // The gain term is capped at 160. Going from 100 to 250 damage adds 150 × 0.45 =
                // 67.5.
                bonus += Math.min(160.0, (projectedBestDamage - currentBestDamage) * 0.45);
            }

            // +150 when the boost turns a non-KO into a projected KO, or +60 when it lifts a hit
            // from at most 65% to at least 85% of remaining HP.
            if (currentRatio <= 0.85 && projectedRatio >= 1.0) {
                bonus += 150.0;
            } else if (currentRatio <= 0.65 && projectedRatio >= 0.85) {
                bonus += 60.0;
            }
        }

        if (speedBoost > 0) {
            double currentSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
            double projectedSpeed = getBattleAdjustedStatWithProjectedBoosts(attacker, attackerBattlePokemon,
                    Stats.SPEED, boosts);
            double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);

            // The largest speed bonus goes to a boost that moves the attacker from not faster to
            // strictly faster. Staying slower still earns 16, and already being faster earns 10
            // only while both sides are healthy.
            if (currentSpeed <= targetSpeed && projectedSpeed > targetSpeed) {
                bonus += 40.0;
            } else if (currentSpeed < targetSpeed) {
                bonus += 16.0;
            } else if (hpFraction(attacker) >= 0.55f
                    && hpFraction(target) >= settings.statusOpeningHighHpThreshold) {
                bonus += 10.0;
            }
        }

        // An offensive boost earns a flat 18 only while the attacker is at 70% HP or more and the
        // target at 65% or more.
        if ((attackBoost > 0 || specialAttackBoost > 0)
                && hpFraction(attacker) >= 0.70f
                && hpFraction(target) >= 0.65f) {
            bonus += 18.0;
        }

        return bonus;
    }

    /**
     * Extra score for a damaging move that also raises the user's own stats. Returns 0 when setup
     * moves are disabled, the move does not damage, no raise applies, or the hit already KOs.
     */
    private double scoreDamagingSelfBoostMove(
            String normalizedMoveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves,
            double estimatedDamage
    ) {
        if (!this.settings.enableSetupUtilityMoves || !isDamagingMove(moveTemplate)) {
            return 0.0;
        }
        if (normalizedMoveId == null || normalizedMoveId.isBlank() || estimatedDamage <= 0.0) {
            return 0.0;
        }
        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedMoveId);
        if (boosts == null || boosts.isEmpty()) {
            return 0.0;
        }
        if (!canStillBenefitFromSetupMove(normalizedMoveId, attackerBattlePokemon)) {
            return 0.0;
        }

        int selfAttackBoost = positiveBoostAmount(boosts, Stats.ATTACK);
        int selfSpecialAttackBoost = positiveBoostAmount(boosts, Stats.SPECIAL_ATTACK);
        int selfSpeedBoost = positiveBoostAmount(boosts, Stats.SPEED);
        // Only raises to attack, special attack or speed count, so a move that raises only other
        // stats scores nothing here.
        if (selfAttackBoost <= 0 && selfSpecialAttackBoost <= 0 && selfSpeedBoost <= 0) {
            return 0.0;
        }

        // The ratio is measured against the target's current HP, floored at 1 to avoid dividing by
        // zero. For example, 45 estimated damage into 60 HP gives 0.75, and any value of 1.0 or
        // more means this hit alone is expected to finish the target.
        double targetHealth = Math.max(1.0, target.getCurrentHealth());
        double currentDamageRatio = estimatedDamage / targetHealth;
        // If the hit already knocks the target out, the stat raise it grants adds nothing.
        if (currentDamageRatio >= 1.0) {
            return 0.0;
        }

        boolean hasLikelyKoNow = hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves);
        double bonus = projectedSetupPressureBonus(
                normalizedMoveId,
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves
        ) * 0.35;

        if (currentDamageRatio <= 0.90) {
            bonus += this.settings.statusOpeningNoKoBonus * 0.10;
        }

        if (hpFraction(target) >= this.settings.statusOpeningHighHpThreshold) {
            bonus += this.settings.statusOpeningHighHpBonus * 0.15;
        }

        if (hpFraction(attacker) >= 0.55F) {
            bonus += 6.0;
        }

        if (selfSpeedBoost > 0) {
            double currentAttackerSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
            double projectedAttackerSpeed = getBattleAdjustedStatWithProjectedBoosts(attacker, attackerBattlePokemon, Stats.SPEED, boosts);
            double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);
            // This is the largest speed bonus, given when the boost turns a tie or a slower
            // matchup into outspeeding. A move that raises speed without overtaking the target
            // still earns 8 if the attacker is strictly slower.
            if (currentAttackerSpeed <= targetSpeed && projectedAttackerSpeed > targetSpeed) {
                bonus += 12.0;
                if (hasMoveInAvailableSet(availableMoves, FLINCH_MOVE_IDS)) {
                    bonus += 8.0;
                }
            } else if (currentAttackerSpeed < targetSpeed) {
                bonus += 8.0;
            }

            if (!hasLikelyKoNow) {
                bonus += 16.0;
                if (hpFraction(target) >= this.settings.statusOpeningHighHpThreshold && hpFraction(attacker) >= 0.60F) {
                    bonus += 10.0;
                }
            }

            BattleSide ourSide = getSide(attackerBattlePokemon);
            BattleSide enemySide = ourSide != null ? ourSide.getOppositeSide() : null;
            if (enemySide != null && hpFraction(target) >= this.settings.statusOpeningHighHpThreshold) {
                int remainingEnemies = remainingPokemonCount(enemySide);
                if (remainingEnemies >= 2) {
                    // For example, 2 remaining enemies add 10 and 4 remaining enemies add 18.
                    bonus += 10.0 + ((remainingEnemies - 2) * 4.0);
                }
            }

            // Flinch moves pay off once the attacker moves first, or when the target is paralyzed.
            if (hasMoveInAvailableSet(availableMoves, FLINCH_MOVE_IDS)
                    && (projectedAttackerSpeed > targetSpeed || isParalyzed(target, targetBattlePokemon))) {
                bonus += 10.0;
            }
        }

        if ((selfAttackBoost > 0 || selfSpecialAttackBoost > 0)
                && hpFraction(attacker) >= 0.70F
                && hpFraction(target) >= 0.60F) {
            bonus += 8.0;
        }

        return bonus;
    }

    /**
     * Extra score for a damaging move's side effects: stat drops, flinch, self-raise procs and
     * status. Each term is scaled by its proc chance.
     */
    private double scoreDamagingSecondaryEffectMove(
            String normalizedMoveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves,
            double estimatedDamage
    ) {
        double secondaryEffectChance = highestSecondaryEffectChance(normalizedMoveId, moveTemplate);
        double attackerGrantedFlinchChance = additionalAttackerGrantedFlinchChance(normalizedMoveId, moveTemplate, attacker);
        // A fainted target, or a move with no secondary chance and no flinch from the attacker,
        // scores nothing.
        if ((secondaryEffectChance <= 0.0 && attackerGrantedFlinchChance <= 0.0) || target.getCurrentHealth() <= 0) {
            return 0.0;
        }

        double targetHealth = Math.max(1.0, target.getCurrentHealth());
        double currentDamageRatio = estimatedDamage / targetHealth;
        double bonus = 0.0;

        if (GUARANTEED_SPEED_DROP_DAMAGE_MOVES.contains(normalizedMoveId)) {
            double attackerSpeed = getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle);
            double targetSpeed = getEffectiveSpeedStat(target, targetBattlePokemon, battle);
            // Ties are included, so the speed drop is valued whenever the attacker is not already
            // strictly faster.
            if (attackerSpeed <= targetSpeed) {
                bonus += this.settings.statusOpeningParalysisSpeedBonus * 0.55 * secondaryEffectChance;
            }
        }

        if (ATTACK_DROP_DAMAGE_MOVES.contains(normalizedMoveId) && isLikelyPhysicalAttacker(target)) {
            bonus += 18.0 * secondaryEffectChance;
        }

        if (SPECIAL_ATTACK_DROP_DAMAGE_MOVES.contains(normalizedMoveId) && isLikelySpecialAttacker(target)) {
            bonus += 18.0 * secondaryEffectChance;
        }

        if (SPECIAL_DEFENCE_DROP_DAMAGE_MOVES.contains(normalizedMoveId)) {
            int targetSpecialDefenceStage = getCurrentBoostStage(targetBattlePokemon, Stats.SPECIAL_DEFENCE);
            // -6 is the lowest stage, so a further drop there has no effect.
            if (targetSpecialDefenceStage > -6) {
                int attackerSpecialMoveCount = countKnownDamagingMovesByCategory(attacker, DamageCategories.INSTANCE.getSPECIAL());
                bonus += 18.0 * secondaryEffectChance;
                // With two or more known special moves, both this bonus and the next apply, giving
                // 26 times the chance.
                if (isLikelySpecialAttacker(attacker) || attackerSpecialMoveCount >= 2) {
                    bonus += 14.0 * secondaryEffectChance;
                }
                if (attackerSpecialMoveCount >= 2) {
                    bonus += 12.0 * secondaryEffectChance;
                }
                if (hpFraction(target) >= this.settings.statusOpeningHighHpThreshold) {
                    bonus += 10.0 * secondaryEffectChance;
                }
                if (!hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves)) {
                    bonus += 12.0 * secondaryEffectChance;
                }
            }
        }

        if (FLINCH_MOVE_IDS.contains(normalizedMoveId)) {
            double attackerSpeed = getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle);
            double targetSpeed = getEffectiveSpeedStat(target, targetBattlePokemon, battle);
            // Flinch only matters when the attacker moves first, and only if this hit does not
            // already end the target.
            if (attackerSpeed > targetSpeed && currentDamageRatio < 1.0) {
                bonus += 30.0 * secondaryEffectChance;
            }
        }

        if (attackerGrantedFlinchChance > 0.0) {
            double attackerSpeed = getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle);
            double targetSpeed = getEffectiveSpeedStat(target, targetBattlePokemon, battle);
            if (attackerSpeed > targetSpeed && currentDamageRatio < 1.0) {
                double expectedHits = expectedMultiHitCount(normalizedMoveId, attacker);
                double flinchPressureBonus = 140.0 * attackerGrantedFlinchChance;
                if (expectedHits > 1.0) {
                    // Extra hits add 28 plus 14 per hit beyond the first, so 3 expected hits add
                    // 56. Damage is weighted by the flinch chance plus 0.18, capped at 0.85.
                    flinchPressureBonus += 28.0 + ((expectedHits - 1.0) * 14.0);
                    flinchPressureBonus += estimatedDamage * Math.min(0.85, attackerGrantedFlinchChance + 0.18);
                    if (hasHeldItem(attacker, "loaded_dice")) {
                        flinchPressureBonus += 24.0;
                    }
                    if (hasAbility(attacker, "stench")) {
                        flinchPressureBonus += 18.0;
                    }
                } else {
                    flinchPressureBonus += estimatedDamage * attackerGrantedFlinchChance * 0.30;
                }
                if (hpFraction(target) >= this.settings.statusOpeningHighHpThreshold) {
                    flinchPressureBonus += 14.0;
                }
                if (currentDamageRatio < 0.65) {
                    flinchPressureBonus += 14.0;
                }
                bonus += flinchPressureBonus;
            }
        }

        if (PROC_SELF_BOOST_MOVE_IDS.contains(normalizedMoveId) && canStillBenefitFromSetupMove(normalizedMoveId, attackerBattlePokemon)) {
            bonus += projectedSetupPressureBonus(
                    normalizedMoveId,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    availableMoves
            ) * secondaryEffectChance * 0.22;
        }

        String procStatusKey = secondaryStatusKey(normalizedMoveId);
        if (procStatusKey != null
                && canApplyDamagingSecondaryStatus(procStatusKey, target, targetBattlePokemon, battle)
                && determineImmuneReason(normalizedMoveId, moveTemplate, attacker, target, null, battle) == ImmuneReason.NONE) {
            bonus += secondaryStatusValue(procStatusKey, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle) * secondaryEffectChance;
        }

        return bonus;
    }

    /**
     * Extra score for damaging moves that remove hazards, trap the target, or drop its speed. The
     * move set that matches first decides the result.
     */
    private double scoreDamagingBoardUtilityMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        BattleSide ourSide = getSide(attackerBattlePokemon);
        BattleSide enemySide = ourSide != null ? ourSide.getOppositeSide() : null;
        // Board effects cannot be judged without both sides, so such moves get no bonus.
        if (ourSide == null || enemySide == null) {
            return 0.0;
        }

        if (HAZARD_REMOVAL_MOVE_IDS.contains(normalizedMoveId)) {
            if (!this.settings.enableHazardMoves) {
                return 0.0;
            }
            return scoreHazardRemovalMove(normalizedMoveId, ourSide, enemySide) * 0.85;
        }

        if (LINGERING_TRAP_MOVE_IDS.contains(normalizedMoveId)) {
            return scoreDamagingLingeringTrapMove(
                    normalizedMoveId,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    enemySide,
                    availableMoves
            );
        }

        if (target != null && GUARANTEED_SPEED_DROP_DAMAGE_MOVES.contains(normalizedMoveId)) {
            if (!hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves)) {
                return 10.0;
            }
        }

        return 0.0;
    }

    /**
     * Extra score for a trapping move, which favours long fights against healthy targets and many
     * remaining enemies.
     */
    private double scoreDamagingLingeringTrapMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            BattleSide enemySide,
            List<InBattleMove> availableMoves
    ) {
        if (targetBattlePokemon == null || isLingeringEffectAlreadyActive(normalizedMoveId, targetBattlePokemon)) {
            return 0.0;
        }

        double bonus = 14.0;
        if (!hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves)) {
            bonus += 34.0;
        }

        float targetHp = hpFraction(target);
        if (targetHp >= this.settings.statusOpeningHighHpThreshold) {
            bonus += 24.0;
        } else if (targetHp <= this.settings.statusOpeningKoLowHpThreshold) {
            bonus -= 10.0;
        }

        if (hpFraction(attacker) >= 0.55F) {
            bonus += 10.0;
        } else if (hpFraction(attacker) <= 0.30F) {
            bonus -= 8.0;
        }

        int remainingEnemies = remainingPokemonCount(enemySide);
        if (remainingEnemies >= 2) {
            // For example, 2 remaining enemies add 14 and 3 add 19. With one or none left, only 4
            // is added.
            bonus += 14.0 + ((remainingEnemies - 2) * 5.0);
        } else {
            bonus += 4.0;
        }

        // Residual damage is capped at 40% of current HP or 25% of max HP, whichever is lower. For
        // example, at 80 of 200 HP this gives min(32, 50) = 32, which is then weighted by at least
        // 0.25.
        double projectedResidualDamage = Math.min(target.getCurrentHealth() * 0.40, target.getMaxHealth() * 0.25);
        bonus += projectedResidualDamage * Math.max(0.25, this.settings.estimatedDamageWeight);
        // The low-HP deductions above are not allowed to push the score below zero.
        return Math.max(0.0, bonus);
    }

    /**
     * Sum of penalties for recoil, recharge, charging turns, self-KO and the target's held items.
     * The value returned is always zero or more.
     */
    private double scoreRiskPenalty(
            String normalizedMoveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves,
            double estimatedDamage
    ) {
        double penalty = 0.0;
        float attackerHpFraction = hpFraction(attacker);
        boolean hasLikelyKo = isLikelyKO(estimatedDamage, target);
        boolean hasAnotherLikelyKoOption = hasAlternativeLikelyKoDamageOption(
                normalizedMoveId,
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves
        );

        if (HIGH_RECOIL_MOVE_IDS.contains(normalizedMoveId)) {
            // The penalty grows with missing HP. For example, at 25% HP it is 0.75 * 36 = 27.
            penalty += (1.0 - attackerHpFraction) * 36.0;
            if (!hasLikelyKo) {
                penalty += 12.0;
            }
        }

        // A recharge turn is only worth paying for when it secures the KO. The penalty rises
        // further when another move could take the KO instead.
        if (RECHARGE_MOVE_IDS.contains(normalizedMoveId) && !hasLikelyKo) {
            penalty += 58.0;
            if (hasAnotherLikelyKoOption) {
                penalty += 28.0;
            }
        }

        if (TWO_TURN_MOVE_IDS.contains(normalizedMoveId) && !isTwoTurnBypassed(normalizedMoveId, battle)) {
            penalty += 32.0;
            // Ties count here, because the target then gets to act during the charging turn.
            if (getEffectiveSpeedStat(target, targetBattlePokemon, battle) >= getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
                penalty += 12.0;
            }
        }

        if (("explosion".equals(normalizedMoveId) || "selfdestruct".equals(normalizedMoveId) || "finalgambit".equals(normalizedMoveId))
                && (attackerHpFraction >= 0.30F || hasAnotherLikelyKoOption)) {
            penalty += 70.0;
        }

        // The 0.999 threshold allows for float rounding at full HP. Multi-hit moves are excluded
        // because only one hit is stopped by the sash.
        if (hasHeldItem(target, "focus_sash")
                && hpFraction(target) >= 0.999F
                && !MULTI_HIT_MOVE_IDS.contains(normalizedMoveId)
                && estimatedDamage >= target.getCurrentHealth()) {
            penalty += 90.0;
        }

        ElementalType moveType = resolveMoveType(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, battle);
        double effectiveness = getEffectiveness(normalizedMoveId, moveType, target, targetBattlePokemon);
        // Scored only when the super-effective hit fails to KO and so triggers the item.
        if (hasHeldItem(target, "weakness_policy") && effectiveness > 1.0 && !hasLikelyKo) {
            penalty += 42.0;
        }

        if (hasHeldItem(target, "rocky_helmet") && likelyMakesContact(normalizedMoveId, moveTemplate)) {
            penalty += attackerHpFraction <= 0.40F ? 24.0 : 10.0;
        }

        if (hasHeldItem(attacker, "life_orb") && attackerHpFraction <= 0.30F && !hasLikelyKo) {
            penalty += 12.0;
        }

        return penalty;
    }

    /**
     * Damage multiplier that the category's attacking stat would gain from the setup raises.
     */
    private double projectedSetupDamageMultiplier(
            MoveTemplate moveTemplate,
            @Nullable BattlePokemon attackerBattlePokemon,
            Map<Stat, Integer> setupBoosts
    ) {
        // Moves that are neither physical nor special, such as status moves, return 1.0.
        if (moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL()) {
            return projectedStageRatio(attackerBattlePokemon, Stats.ATTACK, positiveBoostAmount(setupBoosts, Stats.ATTACK));
        }
        if (moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getSPECIAL()) {
            return projectedStageRatio(attackerBattlePokemon, Stats.SPECIAL_ATTACK, positiveBoostAmount(setupBoosts, Stats.SPECIAL_ATTACK));
        }
        return 1.0;
    }

    private int positiveBoostAmount(Map<Stat, Integer> boosts, Stat stat) {
        if (boosts == null || boosts.isEmpty() || stat == null) {
            return 0;
        }
        Integer amount = boosts.get(stat);
        // Negative entries, such as a move's own stat drops, count as zero, so only raises are
        // scored.
        return amount == null ? 0 : Math.max(0, amount);
    }

    private double projectedStageRatio(@Nullable BattlePokemon battlePokemon, Stat stat, int addedStages) {
        // Adding no stages leaves the stat unchanged.
        if (addedStages <= 0) {
            return 1.0;
        }
        int currentStage = getCurrentBoostStage(battlePokemon, stat);
        int projectedStage = clampBoostStage(currentStage + addedStages);
        // Returns how much the attacking stat grows relative to its present stage, not the
        // absolute multiplier. The 0.01 floor guards the division.
        return boostMultiplier(projectedStage) / Math.max(0.01, boostMultiplier(currentStage));
    }

    private double repeatedMovePenalty(
            InBattleMove move,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        String moveKey = normalizeKey(move.getId());
        // Only an immediate repeat of the last selected move is penalised. A blank id is never
        // penalised.
        if (moveKey.isBlank() || !moveKey.equals(lastSelectedMoveKey)) {
            return 0.0;
        }

        if (!isDamagingMove(moveTemplate)) {
            // Math.max(1, ...) charges at least one streak step on the first repeat. For example,
            // base 10, per-streak 5 and streak 0 give 15.
            double penalty = settings.repeatedStatusPenaltyBase
                    + Math.max(1, sameMoveStreak) * settings.repeatedStatusPenaltyPerStreak;

            if (isRecognizedTacticalUtilityMove(moveKey)
                    || isStatusPressureUtilityMove(moveKey)
                    || FIELD_SETUP_UTILITY_MOVES.contains(moveKey)
                    || isPriorityWeatherUtilityMove(moveKey)
                    || isPriorityTerrainUtilityMove(moveKey)) {
                // Repeating a recognised utility move adds 75% of both opening-repeat bonuses on
                // top of the status penalty.
                penalty += settings.statusOpeningRepeatBaseBonus * 0.75
                        + Math.max(1, sameMoveStreak) * settings.statusOpeningRepeatPerStreakBonus * 0.75;
            }

            return penalty;
        }

        double targetHp = hpFraction(target);
        // Against a low-HP target, a fixed value replaces the whole formula, so finishing hits do
        // not escalate.
        if (targetHp <= settings.repeatedDamagePenaltyLowHpThreshold) {
            return settings.repeatedDamagePenaltyLowHpValue;
        }

        boolean hasControlOption = countViableTacticalMoves(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetActive,
                    battle,
                    availableMoves) > 0
                || countViableDamagingSetupMoves(
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetActive,
                    battle,
                    availableMoves,
                    moveKey) > 0;
        // With no tactical or setup option to switch to, a fixed value is used instead of the
        // streak formula.
        if (!hasControlOption) {
            return settings.repeatedDamagePenaltyNoControl;
        }

        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        boolean likelyKoAvailable = hasLikelyKoDamageOption(
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves);

        double penalty = settings.repeatedDamagePenaltyBase
                + Math.max(1, sameMoveStreak) * settings.repeatedDamagePenaltyPerStreak
                + settings.repeatedDamagePenaltyProfileBonus;

        boolean priorityLingeringTrapMove = isPriorityLingeringTrapMove(moveKey);
        // A trap move gets the extra charge only when another viable damaging move exists. For
        // example, streak 2 adds 54 + 36 = 90, and a trap already on the target adds 90 more.
        if (priorityLingeringTrapMove
                && countViableDamagingMoves(attacker, attackerBattlePokemon, target, targetActive, battle, availableMoves) > 1) {
            penalty += 54.0 + Math.max(1, sameMoveStreak) * 18.0;

            if (targetBattlePokemon != null && isLingeringEffectAlreadyActive(moveKey, targetBattlePokemon)) {
                penalty += 90.0;
            }
        }

        // The KO relief multiplier is applied last, so it scales every part of the penalty,
        // including the trap extras.
        if (likelyKoAvailable && targetHp <= settings.repeatedDamagePenaltyKoReliefThreshold) {
            penalty *= settings.repeatedDamagePenaltyKoReliefMultiplier;
        }
        return penalty;
    }

    private double lingeringEffectReusePenalty(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        // With no active target, or an effect not yet in place, there is nothing to reuse and no
        // penalty.
        if (targetActive == null) {
            return 0.0;
        }

        String moveKey = normalizeKey(moveId);
        if (!isLingeringEffectMove(moveKey)) {
            return 0.0;
        }

        BattlePokemon targetBattlePokemon = targetActive.getBattlePokemon();
        if (targetBattlePokemon == null || !isLingeringEffectAlreadyActive(moveKey, targetBattlePokemon)) {
            return 0.0;
        }

        // If another viable damaging move exists while the effect is already on the target, reuse
        // gets a flat 180. The count includes this move itself when it is viable.
        if (countViableDamagingMoves(attacker, attackerBattlePokemon, target, targetActive, battle, availableMoves) > 1) {
            return 180.0;
        }

        // With at most one viable damaging move, reuse is penalised only when a clearly stronger
        // option exists. Otherwise it is left unpenalised.
        if (!hasClearlyStrongerDamagingAlternative(
                moveKey,
                attacker,
                attackerBattlePokemon,
                target,
                targetActive,
                battle,
                availableMoves,
                moveTemplate)) {
            return 0.0;
        }

        return 120.0;
    }

    private boolean isLingeringEffectMove(String moveKey) {
        return LINGERING_TRAP_MOVE_IDS.contains(moveKey)
                || GROUNDING_EFFECT_MOVE_IDS.contains(moveKey);
    }

    /**
     * Trap moves check the trap volatiles and the recent-selection fallback. Grounding moves check
     * only the grounding volatiles.
     */
    private boolean isLingeringEffectAlreadyActive(String moveKey, BattlePokemon targetBattlePokemon) {
        if (LINGERING_TRAP_MOVE_IDS.contains(moveKey)) {
            if (hasAnyVolatileContext(targetBattlePokemon, INFESTATION_EFFECT_CONTEXTS)) {
                return true;
            }
            // If no volatile is recorded but this AI chose a trap move on the same target within
            // the last five turns, the request's trapped flag decides.
            if (isRecentLingeringTrapRequestFallbackActive(targetBattlePokemon)) {
                return isRequestTrapped(getActiveBattlePokemon(targetBattlePokemon));
            }
            return false;
        }

        if (GROUNDING_EFFECT_MOVE_IDS.contains(moveKey)) {
            return hasAnyVolatileContext(targetBattlePokemon, SMACKDOWN_EFFECT_CONTEXTS);
        }

        return false;
    }

    private boolean hasClearlyStrongerDamagingAlternative(
            String currentMoveKey,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves,
            MoveTemplate currentMoveTemplate) {
        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        ElementalType currentMoveType = resolveMoveType(currentMoveKey, currentMoveTemplate, attacker, attackerBattlePokemon, battle);
        double currentEffectiveness = getEffectiveness(currentMoveKey, currentMoveType, target, targetBattlePokemon);
        // A move with no effect on the target is treated as zero damage, so any alternative
        // estimated at 25 or more qualifies.
        double currentEstimate = currentEffectiveness > 0.0
                ? estimateDamage(
                        currentMoveKey,
                        currentMoveTemplate,
                        attacker,
                        attackerBattlePokemon,
                        target,
                        targetBattlePokemon,
                        battle,
                        currentEffectiveness)
                : 0.0;

        double bestAlternativeEstimate = 0.0;
        for (InBattleMove candidate : availableMoves) {
            String candidateKey = normalizeKey(candidate.getId());
            // The current move is compared by normalised key so it never counts as its own
            // alternative.
            if (candidateKey.equals(currentMoveKey)) {
                continue;
            }

            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            ImmuneReason reason = determineImmuneReason(candidate.getId(), template, attacker, target, targetActive, battle);
            // A candidate blocked by either immunity check is not an alternative.
            if (reason != ImmuneReason.NONE || isHardImmune(candidate.getId(), template, attacker, target, targetBattlePokemon)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            if (effectiveness <= 0.0) {
                continue;
            }

            double estimate = estimateDamage(
                    candidate.getId(),
                    template,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    effectiveness);
            if (estimate > bestAlternativeEstimate) {
                bestAlternativeEstimate = estimate;
            }
        }

        // An alternative counts as clearly stronger only if it beats the current estimate by both
        // 20% and 25 points. For example, a current estimate of 100 needs at least 125, and 200
        // needs at least 240.
        return bestAlternativeEstimate >= Math.max(currentEstimate * 1.2, currentEstimate + 25.0);
    }

    private int countViableDamagingMoves(
        Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        int count = 0;
        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        for (InBattleMove candidate : availableMoves) {
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            ImmuneReason reason = determineImmuneReason(candidate.getId(), template, attacker, target, targetActive, battle);
            if (reason != ImmuneReason.NONE || isHardImmune(candidate.getId(), template, attacker, target, targetBattlePokemon)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            if (effectiveness <= 0.0) {
                continue;
            }

            double estimate = estimateDamage(
                    candidate.getId(),
                    template,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    effectiveness);
            // Only a positive damage estimate makes a move viable.
            if (estimate > 0.0) {
                count++;
            }
        }
        return count;
    }

    private int countViableTacticalMoves(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            PokemonBattle battle,
            List<InBattleMove> availableMoves) {
        int count = 0;
        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;

        for (InBattleMove candidate : availableMoves) {
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            String normalizedMoveId = normalizeKey(candidate.getId());
            boolean priorityLingeringTrapMove = isPriorityLingeringTrapMove(normalizedMoveId);
            // Damaging moves are left out, except lingering trap moves, which count as control
            // options.
            if (template == null || (isDamagingMove(template) && !priorityLingeringTrapMove)) {
                continue;
            }

            String statusKey = resolveEvaluatedStatusMoveKey(normalizedMoveId, attacker, attackerBattlePokemon);
            boolean tacticalUtilityMove = isRecognizedTacticalUtilityMove(normalizedMoveId);
            boolean statusPressureUtilityMove = isStatusPressureUtilityMove(normalizedMoveId);
            boolean statusCureUtilityMove = isStatusCureUtilityMove(normalizedMoveId);
            boolean setupUtilityMove = isSetupUtilityMoveId(normalizedMoveId);
            boolean fieldSetupUtilityMove = FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId);
            boolean priorityWeatherMove = isPriorityWeatherUtilityMove(normalizedMoveId);
            boolean priorityTerrainMove = isPriorityTerrainUtilityMove(normalizedMoveId);
            // Moves that belong to no category do not count.
            if (statusKey == null && !tacticalUtilityMove && !statusPressureUtilityMove && !statusCureUtilityMove
                && !setupUtilityMove && !fieldSetupUtilityMove && !priorityWeatherMove && !priorityTerrainMove
                && !priorityLingeringTrapMove) {
                continue;
            }

            // The first matching category decides which check applies, so order matters. A move
            // with a status key is only checked for immunity, even if it also appears in a utility
            // set.
            if (statusKey != null) {
                ImmuneReason reason = determineImmuneReason(candidate.getId(), template, attacker, target, targetActive, battle);
                if (reason != ImmuneReason.NONE || isHardImmune(candidate.getId(), template, attacker, target, targetBattlePokemon)) {
                    continue;
                }
            } else if (statusPressureUtilityMove) {
                if (!isUsefulStatusPressureUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle)) {
                    continue;
                }
            } else if (statusCureUtilityMove) {
                if (!canBenefitFromStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon)) {
                    continue;
                }
            } else if (setupUtilityMove) {
                if (!isUsefulSetupUtilityMove(normalizedMoveId, attackerBattlePokemon, attacker, target, targetBattlePokemon)) {
                    continue;
                }
            } else if (fieldSetupUtilityMove) {
                if (scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                        targetBattlePokemon, battle, availableMoves) <= 0.0) {
                    continue;
                }
            } else if (priorityWeatherMove) {
                if (scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                        targetBattlePokemon, battle, availableMoves) <= 0.0) {
                    continue;
                }
            } else if (priorityTerrainMove) {
                if (scoreNonDamagingBoardUtilityMove(normalizedMoveId, attacker, attackerBattlePokemon, target,
                        targetBattlePokemon, battle, availableMoves) <= 0.0) {
                    continue;
                }
            } else if (priorityLingeringTrapMove) {
                // Trap scoring needs the foe side. An attacker with no known side cannot score the
                // move, so it does not count.
                BattleSide allySide = getSide(attackerBattlePokemon);
                BattleSide foeSide = allySide != null ? allySide.getOppositeSide() : null;
                if (foeSide == null
                        || scoreDamagingLingeringTrapMove(
                                normalizedMoveId,
                                attacker,
                                attackerBattlePokemon,
                                target,
                                targetBattlePokemon,
                                battle,
                                foeSide,
                                availableMoves) <= 0.0) {
                    continue;
                }
            } else if (!isUsefulTacticalUtilityMove(normalizedMoveId, attacker, target, targetBattlePokemon)) {
                continue;
            }

            count++;
        }

        return count;
    }

    private boolean isRecognizedTacticalUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && TACTICAL_CONTROL_UTILITY_MOVES.contains(normalizedMoveId);
    }

    private boolean isStatusPressureUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && STATUS_PRESSURE_UTILITY_MOVES.contains(normalizedMoveId);
    }

    private boolean isStatusCureUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && STATUS_CURE_UTILITY_MOVES.contains(normalizedMoveId);
    }

    private boolean isDamagingStatusCureMove(String normalizedMoveId) {
        return normalizedMoveId != null && DAMAGING_STATUS_CURE_MOVE_IDS.contains(normalizedMoveId);
    }

    private boolean isPriorityWeatherUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && WEATHER_SETUP_MOVE_IDS.contains(normalizedMoveId);
    }

    private boolean isPriorityTerrainUtilityMove(String normalizedMoveId) {
        return normalizedMoveId != null && TERRAIN_SETUP_MOVE_IDS.contains(normalizedMoveId);
    }

    private boolean isPriorityLingeringTrapMove(String normalizedMoveId) {
        return normalizedMoveId != null && LINGERING_TRAP_MOVE_IDS.contains(normalizedMoveId);
    }

    private boolean isSetupUtilityMoveId(String normalizedMoveId) {
        // A null or blank id is never a setup move.
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return false;
        }
        if (SETUP_UTILITY_MOVES.contains(normalizedMoveId)) {
            return true;
        }
        // Any move that raises at least one stat counts as a setup move.
        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedMoveId);
        if (boosts == null || boosts.isEmpty()) {
            return false;
        }
        for (Map.Entry<Stat, Integer> entry : boosts.entrySet()) {
            Integer amount = entry.getValue();
            // Entries with a null stat or amount are ignored. Drops and zero changes do not make a
            // move a setup move.
            if (entry.getKey() == null || amount == null) {
                continue;
            }
            if (amount > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean isTerrainReapplyOnCooldown(
            String normalizedMoveId,
            @Nullable PokemonBattle battle,
            String currentTerrain) {
        if (battle == null || normalizedMoveId == null) {
            return false;
        }
        if (!TERRAIN_SETUP_MOVE_IDS.contains(normalizedMoveId)) {
            return false;
        }
        // Integer.MIN_VALUE means no terrain was ever chosen. This check also keeps the
        // subtraction below from overflowing into a negative gap that would read as a cooldown.
        if (!normalizedMoveId.equals(lastTerrainMoveKey) || lastTerrainTurn == Integer.MIN_VALUE) {
            return false;
        }

        // A different terrain being up ends the cooldown. A blank terrain keeps it. currentTerrain
        // must not be null.
        if (!currentTerrain.isBlank() && !normalizedMoveId.equals(currentTerrain)) {
            return false;
        }

        // The cooldown lasts five turns. If the terrain was chosen on turn 3, turn 7 is still
        // blocked (gap 4) and turn 8 is free.
        return battle.getTurn() - lastTerrainTurn < TERRAIN_REAPPLY_COOLDOWN_TURNS;
    }

    private boolean isRecentLingeringTrapRequestFallbackActive(@Nullable BattlePokemon targetBattlePokemon) {
        if (targetBattlePokemon == null || targetBattlePokemon.getUuid() == null) {
            return false;
        }
        // Same sentinel guard as the terrain cooldown, so the turn difference cannot overflow.
        if (lastLingeringTrapTargetKey.isBlank() || lastLingeringTrapTurn == Integer.MIN_VALUE) {
            return false;
        }
        // The stored key is the target's UUID string, written when a trap move is remembered.
        if (!targetBattlePokemon.getUuid().toString().equals(lastLingeringTrapTargetKey)) {
            return false;
        }

        // Without an actor or a battle there is no turn to compare, and the fallback is off.
        return targetBattlePokemon.getActor() != null
                && targetBattlePokemon.getActor().getBattle() != null
                && targetBattlePokemon.getActor().getBattle().getTurn() - lastLingeringTrapTurn < LINGERING_TRAP_REQUEST_FALLBACK_TURNS;
    }

    private void rememberRecentLingeringTrapSelection(
            String moveKey,
            @Nullable PokemonBattle battle,
            @Nullable ActiveBattlePokemon activeBattlePokemon,
            MoveChoice bestChoice) {
        // Only lingering trap moves are remembered. Any null input leaves the previous memory
        // unchanged.
        if (battle == null || activeBattlePokemon == null || moveKey == null || !LINGERING_TRAP_MOVE_IDS.contains(moveKey)) {
            return;
        }

        // If no target can be resolved, the previous memory is kept.
        BattlePokemon targetBattlePokemon = resolveSelectedTargetBattlePokemon(activeBattlePokemon, bestChoice.targetPnx());
        if (targetBattlePokemon == null || targetBattlePokemon.getUuid() == null) {
            return;
        }

        lastLingeringTrapTargetKey = targetBattlePokemon.getUuid().toString();
        lastLingeringTrapTurn = battle.getTurn();
    }

    @Nullable
    private BattlePokemon resolveSelectedTargetBattlePokemon(
            ActiveBattlePokemon activeBattlePokemon,
            @Nullable String targetPnx) {
        if (activeBattlePokemon == null) {
            return null;
        }

        // A null or blank target id skips matching and goes straight to the single-opponent
        // fallback.
        if (targetPnx != null && !targetPnx.isBlank()) {
            for (Targetable targetable : activeBattlePokemon.getAllActivePokemon()) {
                if (targetable == null || !targetPnx.equals(targetable.getPNX())) {
                    continue;
                }
                // A matching targetable that is not an ActiveBattlePokemon is passed over, and the
                // search continues.
                if (targetable instanceof ActiveBattlePokemon targetActive) {
                    return targetActive.getBattlePokemon();
                }
            }
        }

        // Without a matching target, fall back to the single remaining opponent, if there is exactly one.
        List<ActiveBattlePokemon> remainingOpponents = activeBattlePokemon.getSide().getOppositeSide().getActivePokemon().stream()
                .filter(target -> target != null && !target.isGone() && target.getBattlePokemon() != null)
                .toList();
        // With zero or several opponents left, the target is ambiguous and null is returned.
        if (remainingOpponents.size() == 1) {
            return remainingOpponents.get(0).getBattlePokemon();
        }

        return null;
    }

    private void rememberTerrainSelection(String moveKey, @Nullable PokemonBattle battle) {
        // Only terrain moves are remembered. Other choices do not reset the cooldown.
        if (battle == null || moveKey == null || !TERRAIN_SETUP_MOVE_IDS.contains(moveKey)) {
            return;
        }

        lastTerrainMoveKey = moveKey;
        lastTerrainTurn = battle.getTurn();
    }

    private boolean isUsefulSetupUtilityMove(
            String normalizedMoveId,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon attacker,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon) {
        // A setup move is never worth it without a target, or once every stat it raises is already
        // capped.
        if (target == null || !canStillBenefitFromSetupMove(normalizedMoveId, attackerBattlePokemon)) {
            return false;
        }

        // A move that raises only Speed is useful only while the attacker is not faster. A speed
        // tie still counts as useful, since the boost breaks the tie.
        if (isPureSpeedSetupMove(normalizedMoveId)) {
            double attackerSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
            double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);
            return attackerSpeed <= targetSpeed;
        }

        // Any other setup move needs the user at 55% HP or more, and the target above the KO-range
        // threshold. Against a nearly fainted target, attacking beats boosting.
        float selfHp = hpFraction(attacker);
        float targetHp = hpFraction(target);
        return selfHp >= 0.55f && targetHp > settings.statusOpeningKoLowHpThreshold;
    }

    /**
     * This is true only if at least one stat rises and every rising stat is Speed. Drops, nulls
     * and zero entries are ignored. So a move that also lowers another stat still counts as pure
     * speed.
     */
    private boolean isPureSpeedSetupMove(String normalizedMoveId) {
        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedMoveId);
        if (boosts == null || boosts.isEmpty()) {
            return false;
        }

        boolean hasSpeedBoost = false;
        for (Map.Entry<Stat, Integer> entry : boosts.entrySet()) {
            Stat stat = entry.getKey();
            Integer stages = entry.getValue();
            if (stat == null || stages == null || stages <= 0) {
                continue;
            }
            if (!Stats.SPEED.equals(stat)) {
                return false;
            }
            hasSpeedBoost = true;
        }
        return hasSpeedBoost;
    }

    private boolean canStillBenefitFromSetupMove(
            String normalizedMoveId,
            @Nullable BattlePokemon attackerBattlePokemon) {
        // Stockpile is treated as capped before its boost table is consulted. Its boosts alone
        // would keep it looking useful.
        if (isStockpileCapped(normalizedMoveId, attackerBattlePokemon)) {
            return false;
        }

        Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizedMoveId);
        // A move with no boost entry cannot be judged by stages, so it is assumed to still help.
        if (boosts == null || boosts.isEmpty()) {
            return true;
        }

        boolean foundPositiveBoost = false;
        for (Map.Entry<Stat, Integer> entry : boosts.entrySet()) {
            Integer stages = entry.getValue();
            if (entry.getKey() == null || stages == null || stages <= 0) {
                continue;
            }
            foundPositiveBoost = true;
            // One boosted stat still below +6 is enough. The move is rejected only when every stat
            // it raises is maxed.
            if (getCurrentBoostStage(attackerBattlePokemon, entry.getKey()) < 6) {
                return true;
            }
        }
        // This is reached only when no raising entry was found at all, such as a table of drops
        // only. Such moves are not blocked here.
        return !foundPositiveBoost;
    }

    private boolean isStockpileCapped(
            String normalizedMoveId,
            @Nullable BattlePokemon attackerBattlePokemon) {
        // Only Stockpile is limited. With no battle state there is nothing to check, so it is
        // never capped.
        if (!"stockpile".equals(normalizeKey(normalizedMoveId)) || attackerBattlePokemon == null) {
            return false;
        }
        // Stockpile caps at three uses. The third-use volatile is the direct signal, and +3 on
        // both defences is the fallback.
        if (hasAnyVolatileContext(attackerBattlePokemon, Set.of("stockpile3"))) {
            return true;
        }
        return getCurrentBoostStage(attackerBattlePokemon, Stats.DEFENCE) >= 3
                && getCurrentBoostStage(attackerBattlePokemon, Stats.SPECIAL_DEFENCE) >= 3;
    }

    // Net stage from the recorded boost and unboost contexts, clamped to [-6, 6].
    private int getCurrentBoostStage(@Nullable BattlePokemon battlePokemon, @Nullable Stat stat) {
        if (battlePokemon == null || stat == null || battlePokemon.getContextManager() == null) {
            return 0;
        }
        int boosts = countStatContexts(battlePokemon, BattleContext.Type.BOOST, stat);
        int unboosts = countStatContexts(battlePokemon, BattleContext.Type.UNBOOST, stat);
        return Math.max(-6, Math.min(6, boosts - unboosts));
    }

    private int countStatContexts(
            BattlePokemon battlePokemon,
            BattleContext.Type type,
            Stat stat
    ) {
        // A type with no recorded contexts yields 0, so the stage math treats it as unboosted.
        Collection<BattleContext> contexts = battlePokemon.getContextManager().get(type);
        if (contexts == null || contexts.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (BattleContext context : contexts) {
            if (context == null) {
                continue;
            }
            try {
                // Each matching context counts as one stage, however large that boost was. A +2
                // boost recorded once therefore reads as +1.
                if (stat.equals(Stats.Companion.getStat(context.getId()))) {
                    count++;
                }
            } catch (Throwable ignored) {
                // Keep counting the readable contexts.
            }
        }
        return count;
    }

    private int countViableDamagingSetupMoves(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable ActiveBattlePokemon targetActive,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves,
            @Nullable String excludedMoveKey
    ) {
        int count = 0;
        BattlePokemon targetBattlePokemon = targetActive != null ? targetActive.getBattlePokemon() : null;
        for (InBattleMove candidate : availableMoves) {
            if (candidate == null) {
                continue;
            }
            String candidateKey = normalizeKey(candidate.getId());
            // The excluded key is normalized the same way, so the move currently being scored is
            // not counted as its own alternative.
            if (candidateKey.isBlank() || candidateKey.equals(normalizeKey(excludedMoveKey))) {
                continue;
            }

            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            Map<Stat, Integer> boosts = getBoostFromMoves().get(candidateKey);
            if (boosts == null || boosts.isEmpty()
                    || !canStillBenefitFromSetupMove(candidateKey, attackerBattlePokemon)) {
                continue;
            }
            // Only damaging moves that raise Attack, Special Attack or Speed count. A damaging
            // move that raises only a defence is not counted.
            if (positiveBoostAmount(boosts, Stats.ATTACK) <= 0
                    && positiveBoostAmount(boosts, Stats.SPECIAL_ATTACK) <= 0
                    && positiveBoostAmount(boosts, Stats.SPEED) <= 0) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            // Immune targets and zero damage estimates are dropped. A boost the attacker cannot
            // use to hit is not a viable setup option.
            if (effectiveness <= 0.0) {
                continue;
            }
            double estimatedDamage = estimateDamage(
                    candidate.getId(),
                    template,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    effectiveness);
            if (estimatedDamage <= 0.0) {
                continue;
            }
            count++;
        }
        return count;
    }

    private boolean canStillApplyTacticalUtilityMove(
            String normalizedMoveId,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return false;
        }
        // With no battle state for the target, its current stages are unknown, so the move is
        // allowed.
        if (targetBattlePokemon == null) {
            return true;
        }

        Map<Stat, Integer> debuffs = FALLBACK_TACTICAL_UTILITY_DEBUFFS.get(normalizedMoveId);
        // Moves without a debuff entry have nothing to cap and always pass.
        if (debuffs == null || debuffs.isEmpty()) {
            return true;
        }

        boolean foundNegativeDebuff = false;
        for (Map.Entry<Stat, Integer> entry : debuffs.entrySet()) {
            Stat stat = entry.getKey();
            Integer stages = entry.getValue();
            if (stat == null || stages == null || stages >= 0) {
                continue;
            }
            foundNegativeDebuff = true;
            // The move stays useful while any stat it lowers is above -6. It is rejected only once
            // all of them sit at -6.
            if (getCurrentBoostStage(targetBattlePokemon, stat) > -6) {
                return true;
            }
        }
        return !foundNegativeDebuff;
    }

    private double paralysisPlanPressureBonus(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        int flinchMoves = countMovesInAvailableSet(availableMoves, FLINCH_MOVE_IDS);
        int speedBoostDamageMoves = countAvailableSpeedBoostDamageMoves(availableMoves);
        // Paralysis is rewarded only when the attacker can exploit it, through flinch moves or
        // damaging speed boosts.
        if (flinchMoves <= 0 && speedBoostDamageMoves <= 0) {
            return 0.0;
        }

        double bonus = 0.0;
        if (flinchMoves > 0) {
            // With two flinch moves, King's Rock and Serene Grace, the bonus is 14 + 6 + 12 + 8 =
            // 40.
            bonus += 14.0 + (flinchMoves - 1) * 6.0;
            if (hasHeldItem(attacker, "kings_rock")) {
                bonus += 12.0;
            }
            if (hasAbility(attacker, "serenegrace")) {
                bonus += 8.0;
            }
        }
        if (speedBoostDamageMoves > 0) {
            bonus += 10.0;
            if (hpFraction(target) >= settings.statusOpeningHighHpThreshold) {
                bonus += 6.0;
            }
        }

        if (!hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves)) {
            bonus += 10.0;
        }
        // A target that is as fast or faster gains most from paralysis, so speed ties also earn
        // the bonus.
        if (getEffectiveSpeedStat(target, targetBattlePokemon, battle)
                >= getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
            bonus += 8.0;
        }
        return bonus;
    }

    private double toxicPlanPressureBonus(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        int targetRecoveryMoves = countKnownRecoveryMoves(target);
        int targetUtilityMoves = countKnownNonDamagingMoves(target);
        int targetSetupMoves = countKnownNonDamagingSetupMoves(target);
        int targetProtectMoves = countKnownMovesInSet(target, PROTECT_UTILITY_MOVES);
        double incomingFraction = bestEstimatedIncomingDamageFraction(target, targetBattlePokemon, attacker, attackerBattlePokemon, battle);
        boolean likelyKoAvailable = hasLikelyKoDamageOption(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves);

        double bonus = 0.0;
        float targetHp = hpFraction(target);
        // The tiers are checked in order, so the penalty applies only below 45% HP and at or under
        // the KO-range threshold. Between those bands there is no HP adjustment.
        if (targetHp >= settings.statusOpeningHighHpThreshold) {
            bonus += 34.0;
        } else if (targetHp >= 0.45f) {
            bonus += 16.0;
        } else if (targetHp <= settings.statusOpeningKoLowHpThreshold) {
            bonus -= 22.0;
        }

        if (targetRecoveryMoves > 0) {
            // Each extra recovery move adds 10. Two give 18 + 10 = 28.
            bonus += 18.0 + (targetRecoveryMoves - 1) * 10.0;
        }
        if (targetProtectMoves > 0) {
            // Each extra protect move adds 8. Two give 14 + 8 = 22.
            bonus += 14.0 + (targetProtectMoves - 1) * 8.0;
        }
        if (targetUtilityMoves >= 2) {
            bonus += 10.0;
        }
        if (targetSetupMoves >= 1) {
            bonus += 10.0;
        }

        // These count the attacker's ways to stall while poison ticks. Each kind counts once,
        // however many moves supply it.
        int poisonPlanTools = 0;
        if (hasProtectSynergyMove(availableMoves)) {
            poisonPlanTools++;
        }
        if (hasLingeringTrapMove(availableMoves)) {
            poisonPlanTools++;
        }
        if (hasMoveInAvailableSet(availableMoves, "leechseed")) {
            poisonPlanTools++;
        }
        if (countMovesInAvailableSet(availableMoves, RECOVERY_UTILITY_MOVES) > 0) {
            poisonPlanTools++;
        }
        if (hasPassiveRecoveryItem(attacker)) {
            poisonPlanTools++;
        }
        if (poisonPlanTools > 0) {
            // Three tools give 12 + 2 * 6 = 24.
            bonus += 12.0 + (poisonPlanTools - 1) * 6.0;
        }

        if (!likelyKoAvailable) {
            bonus += 24.0;
        }
        // Light incoming damage means the attacker can survive long enough for poison to pay off.
        // Heavy damage argues for attacking instead.
        if (incomingFraction <= 0.35) {
            bonus += 12.0;
        } else if (incomingFraction >= 0.75) {
            bonus -= 6.0;
        }
        return bonus;
    }

    private boolean isStatusPressureUtilityMoveBlockedByBattleState(
            String normalizedMoveId,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (normalizedMoveId == null || normalizedMoveId.isBlank() || targetBattlePokemon == null) {
            return false;
        }
        // Each of these four is blocked only by its own volatile already being on the target.
        // Every other move returns false.
        if ("taunt".equals(normalizedMoveId)) {
            return hasVolatileContext(targetBattlePokemon, "taunt");
        }
        if ("encore".equals(normalizedMoveId)) {
            return hasVolatileContext(targetBattlePokemon, "encore");
        }
        if ("disable".equals(normalizedMoveId)) {
            return hasVolatileContext(targetBattlePokemon, "disable");
        }
        if ("torment".equals(normalizedMoveId)) {
            return hasVolatileContext(targetBattlePokemon, "torment");
        }
        return false;
    }

    private List<Move> knownMoves(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return List.of();
        }
        // A missing move set or any exception while reading it gives an empty list, so callers can
        // iterate without checks.
        try {
            if (pokemon.getMoveSet() == null) {
                return List.of();
            }
            return pokemon.getMoveSet().getMoves();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    private void logExplainSummary(
            PokemonBattle battle,
            ActiveBattlePokemon activeBattlePokemon,
            List<CandidateDebug> candidates,
            MoveChoice selected
    ) {
        // Only the three highest final scores are logged, highest first.
        List<CandidateDebug> sorted = candidates.stream()
                .sorted(Comparator.comparingDouble(CandidateDebug::finalScore).reversed())
                .limit(3)
                .toList();
        if (sorted.isEmpty()) {
            return;
        }

        StringBuilder summary = new StringBuilder();
        for (int index = 0; index < sorted.size(); index++) {
            if (index > 0) {
                summary.append(" | ");
            }
            CandidateDebug candidate = sorted.get(index);
            summary.append(index + 1)
                    .append(". ")
                    .append(candidate.moveId())
                    .append('@')
                    .append(candidate.targetPnx() != null ? candidate.targetPnx() : "-")
                    .append(" final=")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.finalScore()))
                    .append(" [base=")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.baseScore()))
                    .append(", status=")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.statusBias()))
                    .append(", proc=")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.procBias()))
                    .append(", repeat=-")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.repeatPenalty()))
                    .append(", effect=-")
                    .append(String.format(Locale.ROOT, "%.2f", candidate.effectPenalty()))
                    .append(", immune=")
                    .append(candidate.immuneReason())
                    .append(candidate.hardImmune() ? "/hard" : "")
                    .append(']');
        }

        WildBattleAPIMod.LOGGER.info(
                "[{}] ai-explain profile={} battle={} actor={} selected={} target={} score={} top={}",
                WildBattleAPIMod.MOD_ID,
                profile,
                battle.getBattleId(),
                activeBattlePokemon.getActor().getUuid(),
                selected.moveId(),
                selected.targetPnx(),
                String.format(Locale.ROOT, "%.2f", selected.score()),
                summary
        );
    }

    private double explainDamagingSecondaryProcBias(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        // Non-damaging moves, a missing target or an immune target contribute no proc bias.
        if (!isDamagingMove(moveTemplate) || target == null) {
            return 0.0;
        }
        ElementalType effectiveType = resolveMoveType(moveId, moveTemplate, attacker, attackerBattlePokemon, battle);
        double effectiveness = getEffectiveness(moveId, effectiveType, target, targetBattlePokemon);
        if (effectiveness <= 0.0) {
            return 0.0;
        }
        double estimatedDamage = estimateDamage(moveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, effectiveness);
        // The secondary-effect score is scaled by the move's hit chance, so a move that can miss
        // earns proportionally less.
        return scoreDamagingSecondaryEffectMove(
                normalizeKey(moveId),
                moveTemplate,
                attacker,
                attackerBattlePokemon,
                target,
                targetBattlePokemon,
                battle,
                availableMoves,
                estimatedDamage
        ) * moveHitChance(moveTemplate);
    }

    private int countKnownMovesInSet(@Nullable Pokemon pokemon, Set<String> moveIds) {
        if (pokemon == null || moveIds == null || moveIds.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            // Known moves are matched by their normalized name against the normalized id sets.
            if (moveIds.contains(normalizeKey(move.getName()))) {
                count++;
            }
        }
        return count;
    }

    private int countKnownDamagingMoves(@Nullable Pokemon pokemon) {
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            // A move whose template cannot be resolved is never counted, as damaging or as
            // non-damaging.
            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template != null && isDamagingMove(template)) {
                count++;
            }
        }
        return count;
    }

    private int countKnownDamagingMovesOfType(
            @Nullable Pokemon pokemon,
            @Nullable BattlePokemon battlePokemon,
            @Nullable PokemonBattle battle,
            @Nullable ElementalType desiredType
    ) {
        if (desiredType == null) {
            return 0;
        }

        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }
            // The type is resolved per move and battle state, so type-changing effects decide the
            // match rather than the template alone.
            ElementalType moveType = resolveMoveType(move.getName(), template, pokemon, battlePokemon, battle);
            if (desiredType.equals(moveType)) {
                count++;
            }
        }
        return count;
    }

    private int countKnownNonDamagingMoves(@Nullable Pokemon pokemon) {
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template != null && !isDamagingMove(template)) {
                count++;
            }
        }
        return count;
    }

    private int countKnownNonDamagingSetupMoves(@Nullable Pokemon pokemon) {
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            String moveKey = normalizeKey(move.getName());
            MoveTemplate template = resolveMoveTemplate(move.getName());
            // Only non-damaging moves count. A setup-style damaging move is excluded here.
            if (template == null || isDamagingMove(template)) {
                continue;
            }
            if (isSetupUtilityMoveId(moveKey)
                    || FIELD_SETUP_UTILITY_MOVES.contains(moveKey)
                    || isPriorityWeatherUtilityMove(moveKey)
                    || isPriorityTerrainUtilityMove(moveKey)) {
                count++;
            }
        }
        return count;
    }

    private int countKnownRecoveryMoves(@Nullable Pokemon pokemon) {
        return countKnownMovesInSet(pokemon, RECOVERY_UTILITY_MOVES);
    }

    private int countKnownDamagingMovesByCategory(
            @Nullable Pokemon pokemon,
            Object damageCategory
    ) {
        int count = 0;
        for (Move move : knownMoves(pokemon)) {
            if (move == null) {
                continue;
            }
            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template != null && isDamagingMove(template)
                    && template.getDamageCategory() == damageCategory) {
                count++;
            }
        }
        return count;
    }

    private int countKnownPhysicalDamagingMoves(@Nullable Pokemon pokemon) {
        return countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getPHYSICAL());
    }

    private boolean hasKnownChoiceItem(@Nullable Pokemon pokemon) {
        return CHOICE_ITEM_IDS.contains(itemKey(pokemon));
    }

    private boolean hasMoveInAvailableSet(List<InBattleMove> availableMoves, String moveId) {
        // A null list or a blank id never matches. Ids are compared after normalizeKey on both
        // sides.
        if (availableMoves == null || moveId == null || moveId.isBlank()) {
            return false;
        }

        String expected = normalizeKey(moveId);
        for (InBattleMove move : availableMoves) {
            if (move != null && expected.equals(normalizeKey(move.getId()))) {
                return true;
            }
        }

        return false;
    }

    private boolean hasMoveInAvailableSet(List<InBattleMove> availableMoves, Set<String> moveIds) {
        // A null or empty id set never matches anything.
        if (availableMoves == null || moveIds == null || moveIds.isEmpty()) {
            return false;
        }

        for (InBattleMove move : availableMoves) {
            if (move != null && moveIds.contains(normalizeKey(move.getId()))) {
                return true;
            }
        }

        return false;
    }

    private int countMovesInAvailableSet(List<InBattleMove> availableMoves, Set<String> moveIds) {
        if (availableMoves == null || moveIds == null || moveIds.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (InBattleMove move : availableMoves) {
            if (move != null && moveIds.contains(normalizeKey(move.getId()))) {
                count++;
            }
        }

        return count;
    }

    private int countAvailableSpeedBoostDamageMoves(List<InBattleMove> availableMoves) {
        if (availableMoves == null || availableMoves.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (InBattleMove move : availableMoves) {
            if (move == null) {
                continue;
            }

            MoveTemplate template = resolveMoveTemplate(move.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            // Only damaging moves that raise the user's Speed are counted. Status moves that boost
            // Speed are excluded.
            Map<Stat, Integer> boosts = getBoostFromMoves().get(normalizeKey(move.getId()));
            if (positiveBoostAmount(boosts, Stats.SPEED) > 0) {
                count++;
            }
        }

        return count;
    }

    private boolean hasProtectSynergyMove(List<InBattleMove> availableMoves) {
        return hasMoveInAvailableSet(availableMoves, PROTECT_UTILITY_MOVES);
    }

    private boolean hasLingeringTrapMove(List<InBattleMove> availableMoves) {
        return hasMoveInAvailableSet(availableMoves, LINGERING_TRAP_MOVE_IDS);
    }

    private boolean hasPassiveRecoveryItem(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }

        String item = itemKey(pokemon);
        if ("leftovers".equals(item)) {
            return true;
        }
        // Black Sludge only counts for a Poison-type holder. Leftovers counts for any holder.
        return ("blacksludge".equals(item) || "black_sludge".equals(item))
                && hasElementalType(pokemon, null, ElementalTypes.POISON);
    }

    private boolean hasEmergencySafetyNet(@Nullable Pokemon pokemon) {
        // Focus Sash is checked under both spellings, and Sturdy counts as the same kind of safety
        // net.
        return pokemon != null && (
                hasHeldItem(pokemon, "focus_sash")
                        || hasHeldItem(pokemon, "focussash")
                        || hasAbility(pokemon, "sturdy")
        );
    }

    private double residualPressureScore(@Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        if (target == null) {
            return 0.0;
        }

        // The weights add up. For example, a poisoned target that is also seeded scores 16 + 18 =
        // 34.
        double score = 0.0;
        if (isBurned(target, targetBattlePokemon)) {
            score += 10.0;
        }
        if (isPoisoned(target, targetBattlePokemon)) {
            score += 16.0;
        }
        if (targetBattlePokemon != null) {
            if (hasEquivalentVolatileStatus(targetBattlePokemon, "leech")) {
                score += 18.0;
            }
            if (hasAnyVolatileContext(targetBattlePokemon, INFESTATION_EFFECT_CONTEXTS)) {
                score += 14.0;
            }
        }
        return score;
    }

    private double bestEstimatedDamageFraction(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        if (target == null) {
            return 0.0;
        }
        // Current health is floored at 1. A fainted target therefore yields the raw damage rather
        // than dividing by zero, and any damage gives a fraction of 1 or more.
        return bestEstimatedDamageAgainstTarget(attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, availableMoves)
                / Math.max(1.0, target.getCurrentHealth());
    }

    private double bestEstimatedDamageAgainstTarget(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            List<InBattleMove> availableMoves
    ) {
        double best = 0.0;
        // availableMoves must be non-null and hold no null entries, because candidates are used
        // without a check.
        for (InBattleMove candidate : availableMoves) {
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            // Moves with zero or negative effectiveness are dropped, so an immune target never
            // sets the best damage.
            if (getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon) <= 0.0) {
                continue;
            }

            double estimatedDamage = estimateDamage(
                    candidate.getId(),
                    template,
                    attacker,
                    attackerBattlePokemon,
                    target,
                    targetBattlePokemon,
                    battle,
                    getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon)
            );
            best = Math.max(best, estimatedDamage);
        }
        return best;
    }

    private double bestEstimatedIncomingDamageFraction(@Nullable Pokemon source,
                                                       @Nullable BattlePokemon sourceBattlePokemon,
                                                       Pokemon defender,
                                                       @Nullable BattlePokemon defenderBattlePokemon,
                                                       @Nullable PokemonBattle battle) {
        // defender must be non-null. Its current health is floored at 1 as the divisor.
        return bestEstimatedIncomingDamage(source, sourceBattlePokemon, defender, defenderBattlePokemon, battle)
                / Math.max(1.0, defender.getCurrentHealth());
    }

    private double bestEstimatedIncomingDamage(@Nullable Pokemon source,
                                               @Nullable BattlePokemon sourceBattlePokemon,
                                               Pokemon defender,
                                               @Nullable BattlePokemon defenderBattlePokemon,
                                               @Nullable PokemonBattle battle) {
        if (source == null) {
            return 0.0;
        }

        ActiveBattlePokemon defenderActive = getActiveBattlePokemon(defenderBattlePokemon);
        double best = 0.0;
        // Null moves in the known move list are skipped.
        for (Move move : knownMoves(source)) {
            if (move == null) {
                continue;
            }

            MoveTemplate template = resolveMoveTemplate(move.getName());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }
            // Incoming damage also skips moves that determineImmuneReason or isHardImmune rule
            // out, not just those with zero effectiveness.
            if (determineImmuneReason(move.getName(), template, source, defender, defenderActive, battle) != ImmuneReason.NONE
                    || isHardImmune(move.getName(), template, source, defender, defenderBattlePokemon)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(move.getName(), template, source, sourceBattlePokemon, battle);
            double effectiveness = getEffectiveness(move.getName(), moveType, defender, defenderBattlePokemon);
            if (effectiveness <= 0.0) {
                continue;
            }

            double estimatedDamage = estimateDamage(move.getName(), template, source, sourceBattlePokemon, defender, defenderBattlePokemon, battle, effectiveness);
            best = Math.max(best, estimatedDamage);
        }

        return best;
    }

    private int remainingSideConditionTurns(@Nullable BattleSide side,
                                            @Nullable PokemonBattle battle,
                                            BattleContext.Type type,
                                            String effectId,
                                            int duration) {
        return remainingTurns(
                battle,
                latestSideContext(side, type, Set.of(normalizeKey(effectId))),
                duration
        );
    }

    private int remainingBattleConditionTurns(@Nullable PokemonBattle battle,
                                              BattleContext.Type type,
                                              @Nullable String effectId,
                                              int duration) {
        // A null or blank effect id has no context to look up, so 0 turns remain.
        if (effectId == null || effectId.isBlank()) {
            return 0;
        }

        return remainingTurns(
                battle,
                latestBattleContext(battle, type, Set.of(normalizeKey(effectId))),
                duration
        );
    }

    private int remainingBattleConditionTurnsAnyType(@Nullable PokemonBattle battle,
                                                     @Nullable String effectId,
                                                     int duration) {
        if (effectId == null || effectId.isBlank()) {
            return 0;
        }

        return remainingTurns(
                battle,
                latestBattleContextAnyType(battle, Set.of(normalizeKey(effectId))),
                duration
        );
    }

    private int remainingTurns(@Nullable PokemonBattle battle,
                               @Nullable BattleContext context,
                               int duration) {
        // With no battle, no matching context, or a non-positive duration, no turns remain.
        if (battle == null || context == null || duration <= 0) {
            return 0;
        }

        // Turns left are the duration minus the turns elapsed since the context was recorded. For
        // example, duration 5, set on turn 3 and now turn 6 gives 5 - 3 = 2. The result never goes
        // below 0. A context turn later than the battle turn counts as 0 elapsed.
        return Math.max(0, duration - Math.max(0, battle.getTurn() - context.getTurn()));
    }

    @Nullable
    private BattleContext latestSideContext(@Nullable BattleSide side,
                                            BattleContext.Type type,
                                            Set<String> effectIds) {
        if (side == null || side.getContextManager() == null) {
            return null;
        }

        return latestMatchingContext(side.getContextManager().get(type), effectIds);
    }

    @Nullable
    private BattleContext latestBattleContext(@Nullable PokemonBattle battle,
                                              BattleContext.Type type,
                                              Set<String> effectIds) {
        if (battle == null || battle.getContextManager() == null) {
            return null;
        }

        return latestMatchingContext(battle.getContextManager().get(type), effectIds);
    }

    @Nullable
    private BattleContext latestBattleContextAnyType(@Nullable PokemonBattle battle,
                                                     Set<String> effectIds) {
        if (battle == null || battle.getContextManager() == null) {
            return null;
        }

        BattleContext latest = null;
        for (BattleContext.Type type : BattleContext.Type.values()) {
            BattleContext candidate = latestMatchingContext(battle.getContextManager().get(type), effectIds);
            // Each context type is searched, and the newest match across all of them wins. On
            // equal turns, the type that comes earlier in Type.values() is kept.
            if (candidate != null && (latest == null || candidate.getTurn() > latest.getTurn())) {
                latest = candidate;
            }
        }
        return latest;
    }

    @Nullable
    private BattleContext latestMatchingContext(@Nullable Collection<BattleContext> contexts,
                                                Set<String> effectIds) {
        if (contexts == null || contexts.isEmpty()) {
            return null;
        }

        BattleContext latest = null;
        for (BattleContext context : contexts) {
            if (context == null) {
                continue;
            }
            // A null or empty effectIds set matches every context. Otherwise, only ids whose
            // normalized form is in the set match.
            if (effectIds != null && !effectIds.isEmpty() && !effectIds.contains(normalizeKey(context.getId()))) {
                continue;
            }
            // Because the comparison is strict, the first context seen keeps the spot when two
            // share a turn.
            if (latest == null || context.getTurn() > latest.getTurn()) {
                latest = context;
            }
        }
        return latest;
    }

    private double currentWeatherBenefitScore(@Nullable Pokemon pokemon,
                                              @Nullable BattlePokemon battlePokemon,
                                              @Nullable PokemonBattle battle) {
        if (pokemon == null) {
            return 0.0;
        }

        String weather = currentWeatherId(battle);
        // A blank weather id scores 0. The branches below are exclusive, so only one weather can
        // add to the score.
        if (weather.isBlank()) {
            return 0.0;
        }

        double score = 0.0;
        if (isSunnyWeather(weather)) {
            if (hasElementalType(pokemon, battlePokemon, ElementalTypes.FIRE)) {
                score += 8.0;
            }
            if (hasAbility(pokemon, "chlorophyll")
                    || hasAbility(pokemon, "solarpower")
                    || hasAbility(pokemon, "protosynthesis")
                    || hasAbility(pokemon, "orichalcumpulse")) {
                score += 12.0;
            }
        } else if (isRainWeather(weather)) {
            if (hasElementalType(pokemon, battlePokemon, ElementalTypes.WATER)) {
                score += 8.0;
            }
            if (hasAbility(pokemon, "swiftswim")
                    || hasAbility(pokemon, "raindish")
                    || hasAbility(pokemon, "hydration")) {
                score += 12.0;
            }
        } else if (isSandstormWeather(weather)) {
            if (hasElementalType(pokemon, battlePokemon, ElementalTypes.ROCK)
                    || hasElementalType(pokemon, battlePokemon, ElementalTypes.GROUND)
                    || hasElementalType(pokemon, battlePokemon, ElementalTypes.STEEL)) {
                score += 6.0;
            }
            if (hasAbility(pokemon, "sandrush")
                    || hasAbility(pokemon, "sandforce")
                    || hasAbility(pokemon, "sandveil")) {
                score += 10.0;
            }
        } else if (isSnowWeather(weather)) {
            if (hasElementalType(pokemon, battlePokemon, ElementalTypes.ICE)) {
                score += 8.0;
            }
            if (hasAbility(pokemon, "slushrush")) {
                score += 10.0;
            }
        }

        return score;
    }

    private double currentTerrainBenefitScore(@Nullable Pokemon pokemon,
                                              @Nullable BattlePokemon battlePokemon,
                                              @Nullable PokemonBattle battle) {
        if (pokemon == null) {
            return 0.0;
        }

        String terrain = currentTerrainId(battle);
        // Terrain only scores for a grounded Pokemon. A blank terrain id scores 0.
        if (terrain.isBlank() || !isGrounded(pokemon, battlePokemon)) {
            return 0.0;
        }

        return switch (terrain) {
            case "electricterrain" -> (hasElementalType(pokemon, battlePokemon, ElementalTypes.ELECTRIC) ? 8.0 : 0.0)
                    + (hasAbility(pokemon, "hadronengine") || hasAbility(pokemon, "quarkdrive") ? 12.0 : 0.0);
            // Grassy, Psychic and Misty terrain give a small base score even without the matching
            // type. Electric terrain gives nothing in that case.
            case "grassyterrain" -> hasElementalType(pokemon, battlePokemon, ElementalTypes.GRASS) ? 10.0 : 4.0;
            case "psychicterrain" -> hasElementalType(pokemon, battlePokemon, ElementalTypes.PSYCHIC) ? 10.0 : 4.0;
            case "mistyterrain" -> hasElementalType(pokemon, battlePokemon, ElementalTypes.FAIRY) ? 8.0 : 3.0;
            default -> 0.0;
        };
    }

    private boolean isUsefulTacticalUtilityMove(String normalizedMoveId,
                                                Pokemon attacker,
                                                @Nullable Pokemon target,
                                                @Nullable BattlePokemon targetBattlePokemon) {
        if (!isRecognizedTacticalUtilityMove(normalizedMoveId) || target == null) {
            return false;
        }

        if (!canStillApplyTacticalUtilityMove(normalizedMoveId, targetBattlePokemon)) {
            return false;
        }

        float targetHp = hpFraction(target);
        // Targets at or below the low-HP threshold are left to damaging moves instead of utility
        // moves.
        if (targetHp <= settings.statusOpeningKoLowHpThreshold) {
            return false;
        }

        if (SPEED_CONTROL_UTILITY_MOVES.contains(normalizedMoveId)) {
            // Speed control only pays off when the target is at least as fast as the attacker, and
            // ties count as faster.
            return target.getStat(Stats.SPEED) >= attacker.getStat(Stats.SPEED);
        }

        return true;
    }

    private boolean hasLikelyKoDamageOption(Pokemon attacker,
                                            @Nullable BattlePokemon attackerBattlePokemon,
                                            Pokemon target,
                                            @Nullable BattlePokemon targetBattlePokemon,
                                            @Nullable PokemonBattle battle,
                                            List<InBattleMove> availableMoves) {
        for (InBattleMove candidate : availableMoves) {
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }

            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            if (effectiveness <= 0.0) {
                continue;
            }

            double estimated = estimateDamage(candidate.getId(), template, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, effectiveness);
            // Equality counts as a KO: damage equal to current health is enough.
            if (isLikelyKO(estimated, target)) {
                return true;
            }
        }

        return false;
    }

    private boolean isLikelyKO(double estimatedDamage, Pokemon target) {
        return estimatedDamage >= target.getCurrentHealth();
    }

    private float hpFraction(Pokemon pokemon) {
        // The cast to float comes before the division, so integer division cannot truncate the
        // fraction to 0. Max health is floored at 1 to avoid dividing by zero.
        return (float) pokemon.getCurrentHealth() / Math.max(1, pokemon.getMaxHealth());
    }

    private double accuracyAdjustment(MoveTemplate moveTemplate) {
        double accuracy = moveTemplate.getAccuracy();
        // An accuracy of 0 or below, or of 100 or above, is treated as a sure hit and costs
        // nothing. Otherwise the penalty is negative. For example, 90 accuracy gives -10 *
        // accuracyPenaltyFactor.
        if (accuracy <= 0.0 || accuracy >= 100.0) {
            return 0.0;
        }
        return (accuracy - 100.0) * settings.accuracyPenaltyFactor;
    }

    private double expectedMultiHitCount(String normalizedMoveId, @Nullable Pokemon attacker) {
        if (normalizedMoveId == null || normalizedMoveId.isBlank()) {
            return 1.0;
        }

        // Fixed hit counts are checked first, so they win over Skill Link and Loaded Dice.
        Double fixedCount = FIXED_MULTI_HIT_COUNTS.get(normalizedMoveId);
        if (fixedCount != null) {
            return fixedCount;
        }

        if (!VARIABLE_MULTI_HIT_MOVE_IDS.contains(normalizedMoveId)) {
            return 1.0;
        }

        // Skill Link always gives the full 5 hits and takes precedence over Loaded Dice. Without
        // either, the expected count is 3 hits.
        if (hasAbility(attacker, "skilllink")) {
            return 5.0;
        }
        if (hasHeldItem(attacker, "loaded_dice")) {
            return 4.5;
        }
        return 3.0;
    }

    private double moveHitChance(MoveTemplate moveTemplate) {
        double accuracy = moveTemplate.getAccuracy();
        // This uses the same sure-hit rule as accuracyAdjustment, so the two always agree on which
        // moves can miss. For example, 85 accuracy gives 0.85.
        if (accuracy <= 0.0 || accuracy >= 100.0) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, accuracy / 100.0));
    }

    private double additionalAttackerGrantedFlinchChance(String normalizedMoveId, MoveTemplate moveTemplate, @Nullable Pokemon attacker) {
        // Status moves and a missing attacker never add a flinch chance.
        if (!isDamagingMove(moveTemplate) || attacker == null) {
            return 0.0;
        }

        double perHitChance = 0.0;
        if (hasAbility(attacker, "stench")) {
            perHitChance = Math.max(perHitChance, 0.1);
        }
        if (hasHeldItem(attacker, "kings_rock") || hasHeldItem(attacker, "razor_fang")) {
            perHitChance = Math.max(perHitChance, 0.1);
        }

        if (perHitChance <= 0.0) {
            return 0.0;
        }

        return cumulativeProcChance(perHitChance, expectedMultiHitCount(normalizedMoveId, attacker));
    }

    private double cumulativeProcChance(double perHitChance, double expectedHits) {
        if (perHitChance <= 0.0) {
            return 0.0;
        }
        // The chance that at least one hit procs is 1 - (1 - p)^hits. For example, p = 0.1 over 3
        // hits gives 1 - 0.729 = 0.271. Fewer than one expected hit is raised to one, and
        // fractional counts such as 4.5 are allowed.
        return 1.0 - Math.pow(1.0 - perHitChance, Math.max(1.0, expectedHits));
    }

    private boolean isDamagingMove(@Nullable MoveTemplate moveTemplate) {
        return moveTemplate != null
                && moveTemplate.getDamageCategory() != null
                && moveTemplate.getDamageCategory() != DamageCategories.INSTANCE.getSTATUS();
    }

    private double resolveEffectivePower(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        // Status moves score zero power, so they never compete on damage.
        if (!isDamagingMove(moveTemplate)) {
            return 0.0;
        }

        String normalizedMoveId = normalizeKey(moveId);
        return switch (normalizedMoveId) {
            case "electroball" -> estimateElectroBallPower(attacker, attackerBattlePokemon, target, targetBattlePokemon);
            case "gyroball" -> estimateGyroBallPower(attacker, attackerBattlePokemon, target, targetBattlePokemon);
            // Adds 20 power per positive boost stage. For example, +2 Attack and +1 Speed give 20
            // + 20 * 3 = 80.
            case "storedpower", "powertrip" -> 20.0 + 20.0 * totalPositiveBoostStages(attackerBattlePokemon);
            // Scales with the attacker's own HP fraction. At half HP this gives 150 * 0.5 = 75.
            case "eruption", "waterspout" -> 150.0 * hpFraction(attacker);
            // Holding any item at all halves the power to 55.
            case "acrobatics" -> hasHeldItem(attacker) ? 55.0 : 110.0;
            case "flail", "reversal" -> estimateFlailPower(attacker);
            // 97.5 is 65 * 1.5. Without a known target, the base 65 is used.
            case "knockoff" -> target != null && hasHeldItem(target) ? 97.5 : 65.0;
            case "hex" -> hasAnyMajorStatus(target, targetBattlePokemon) ? 130.0 : 65.0;
            case "venoshock" -> isPoisoned(target, targetBattlePokemon) ? 130.0 : 65.0;
            case "wakeupslap" -> isSleeping(target, targetBattlePokemon) ? 140.0 : 70.0;
            case "facade" -> hasAnyMajorStatus(attacker, attackerBattlePokemon) ? 140.0 : 70.0;
            // Any non-blank weather doubles the power, whichever weather it is.
            case "weatherball" -> currentWeatherId(battle).isBlank() ? 50.0 : 100.0;
            // Both a grounded attacker and an active terrain are needed for the doubled power.
            case "terrainpulse" -> isGrounded(attacker, attackerBattlePokemon) && !currentTerrainId(battle).isBlank() ? 100.0 : 50.0;
            // The threshold is inclusive, so a target at exactly 50% HP already gets 130.
            case "brine" -> target != null && hpFraction(target) <= 0.5f ? 130.0 : 65.0;
            default -> resolveSpecialCasePower(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle);
        };
    }

    private double resolveSpecialCasePower(String normalizedMoveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        if (WEIGHT_RATIO_DAMAGE_MOVES.contains(normalizedMoveId)) {
            return estimateWeightRatioPower(attacker, attackerBattlePokemon, target, targetBattlePokemon);
        }
        if (TARGET_WEIGHT_DAMAGE_MOVES.contains(normalizedMoveId)) {
            return estimateTargetWeightPower(target, targetBattlePokemon);
        }
        // These moves get no power estimate, because their damage does not come from a base power.
        if (REACTIVE_DAMAGE_MOVE_IDS.contains(normalizedMoveId)) {
            return 0.0;
        }
        // Negative template powers are clamped to 0.
        return Math.max(0.0, moveTemplate.getPower());
    }

    private boolean isEffectivelyPhysicalMove(String normalizedMoveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable PokemonBattle battle) {
        if (!isDamagingMove(moveTemplate)) {
            return false;
        }
        // With an active Tera type, the category follows the higher battle-adjusted attacking
        // stat. A tie counts as physical.
        if ("terablast".equals(normalizedMoveId) && hasActiveTeraType(attacker, attackerBattlePokemon)) {
            return getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.ATTACK)
                    >= getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPECIAL_ATTACK);
        }
        return moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL();
    }

    private Stat resolveAttackingStat(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        String normalizedMoveId = normalizeKey(moveId);
        // Body Press attacks with the user's Defence instead of Attack.
        if (BODY_PRESS_MOVE_IDS.contains(normalizedMoveId)) {
            return Stats.DEFENCE;
        }
        if (FOUL_PLAY_MOVE_IDS.contains(normalizedMoveId)) {
            return Stats.ATTACK;
        }
        return isEffectivelyPhysicalMove(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, battle)
                ? Stats.ATTACK
                : Stats.SPECIAL_ATTACK;
    }

    private Stat resolveDefendingStat(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        String normalizedMoveId = normalizeKey(moveId);
        // This check runs before the category check, so these special moves still hit Defence.
        if (SPECIAL_VS_DEFENCE_MOVE_IDS.contains(normalizedMoveId)) {
            return Stats.DEFENCE;
        }
        return isEffectivelyPhysicalMove(normalizedMoveId, moveTemplate, attacker, attackerBattlePokemon, battle)
                ? Stats.DEFENCE
                : Stats.SPECIAL_DEFENCE;
    }

    private double resolveAttackerItemPowerMultiplier(String moveId, MoveTemplate moveTemplate, Pokemon attacker, @Nullable ElementalType moveType, double effectiveness) {
        String item = itemKey(attacker);
        if (item.isBlank()) {
            return 1.0;
        }
        // The category is read straight from the template here.
        boolean physicalMove = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getPHYSICAL();
        boolean specialMove = moveTemplate.getDamageCategory() == DamageCategories.INSTANCE.getSPECIAL();
        double multiplier = 1.0;
        // Both key spellings are accepted. All multipliers stack, so Life Orb and Expert Belt
        // together give 1.3 * 1.1 = 1.43 on a super-effective hit.
        if ("lifeorb".equals(item) || "life_orb".equals(item)) {
            multiplier *= 1.3;
        }
        if ("muscleband".equals(item) && physicalMove) {
            multiplier *= 1.1;
        }
        if ("wiseglasses".equals(item) && specialMove) {
            multiplier *= 1.1;
        }
        if ("expertbelt".equals(item) && effectiveness > 1.0) {
            multiplier *= 1.1;
        }
        return multiplier;
    }

    private double resolveAttackerItemStatMultiplier(Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable PokemonBattle battle, Stat attackingStatKey, boolean usesTargetStat) {
        // When the attacking stat is read from the target, the attacker's choice item gives no
        // boost.
        if (usesTargetStat) {
            return 1.0;
        }
        String item = itemKey(attacker);
        if (item.isBlank()) {
            return 1.0;
        }
        if (Stats.ATTACK.equals(attackingStatKey) && ("choiceband".equals(item) || "choice_band".equals(item))) {
            return 1.5;
        }
        if (Stats.SPECIAL_ATTACK.equals(attackingStatKey) && ("choicespecs".equals(item) || "choice_specs".equals(item))) {
            return 1.5;
        }
        return 1.0;
    }

    private double resolveDefenderItemStatMultiplier(Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle, Stat defendingStatKey, boolean physicalMove, boolean specialMove) {
        String item = itemKey(target);
        if (item.isBlank()) {
            return 1.0;
        }
        double multiplier = 1.0;
        // Eviolite applies only while the target can still evolve. It combines with Assault Vest
        // on Special Defence to give 1.5 * 1.5 = 2.25.
        if (canEvolve(target) && "eviolite".equals(item) && (Stats.DEFENCE.equals(defendingStatKey) || Stats.SPECIAL_DEFENCE.equals(defendingStatKey))) {
            multiplier *= 1.5;
        }
        if (specialMove && Stats.SPECIAL_DEFENCE.equals(defendingStatKey) && ("assaultvest".equals(item) || "assault_vest".equals(item))) {
            multiplier *= 1.5;
        }
        return multiplier;
    }

    private double resolveDefenderItemDamageMultiplier(String normalizedMoveId, Pokemon target, @Nullable ElementalType moveType, double effectiveness, boolean physicalMove, boolean specialMove) {
        String item = itemKey(target);
        if (item.isBlank()) {
            return 1.0;
        }
        if ("chilanberry".equals(item) && ElementalTypes.NORMAL.equals(moveType)) {
            return 0.5;
        }
        return 1.0;
    }

    private double highestSecondaryEffectChance(String normalizedMoveId, MoveTemplate moveTemplate) {
        double chance = 0.0;
        if (moveTemplate != null && moveTemplate.getEffectChances() != null) {
            for (double effectChance : moveTemplate.getEffectChances()) {
                // Effect chances are percentages, so a chance of 30 becomes 0.3. The highest
                // chance wins.
                chance = Math.max(chance, effectChance / 100.0);
            }
        }
        if (GUARANTEED_SPEED_DROP_DAMAGE_MOVES.contains(normalizedMoveId)
                || ATTACK_DROP_DAMAGE_MOVES.contains(normalizedMoveId)
                || SPECIAL_ATTACK_DROP_DAMAGE_MOVES.contains(normalizedMoveId)
                || SPECIAL_DEFENCE_DROP_DAMAGE_MOVES.contains(normalizedMoveId)) {
            // The listed stat-drop moves always count as a certain secondary effect.
            chance = Math.max(chance, 1.0);
        }
        // Clamps the result to the range 0 to 1.
        return Math.max(0.0, Math.min(1.0, chance));
    }

    @Nullable
    private String secondaryStatusKey(String normalizedMoveId) {
        // Returns null for moves without a listed status. Tri Attack uses its own key, which
        // secondaryStatusValue scores directly.
        return switch (normalizedMoveId) {
            case "btgoldrush", "btsmite" -> "confusion";
            case "bodyslam", "discharge", "thunder", "thunderbolt", "thunderfang" -> "paralysis";
            case "icebeam", "blizzard", "icefang" -> "freeze";
            case "btmalodor", "poisonjab", "sludgebomb" -> "poison";
            case "firefang", "flamethrower", "lavaplume", "scald" -> "burn";
            case "triattack" -> "triattack";
            default -> null;
        };
    }

    private double secondaryStatusValue(String procStatusKey, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        return switch (normalizeKey(procStatusKey)) {
            case "paralysis" -> {
                // A faster target raises the value of paralysis. Trick Room lowers it again, so a
                // faster target under Trick Room scores 12 + 18 - 10 = 20.
                double score = 12.0;
                if (getEffectiveSpeedStat(target, targetBattlePokemon, battle) > getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
                    score += 18.0;
                }
                if ("trickroom".equals(currentRoomId(battle))) {
                    score -= 10.0;
                }
                yield score;
            }
            // For a likely physical attacker at 70% HP, this gives 12 + 18 + 4 = 34.
            case "burn" -> 12.0 + (isLikelyPhysicalAttacker(target) ? 18.0 : 0.0) + (hpFraction(target) >= 0.6f ? 4.0 : 0.0);
            case "poison", "toxic" -> 12.0 + (hpFraction(target) >= 0.65f ? 6.0 : 0.0);
            case "freeze" -> 18.0;
            case "confusion", "confuse" -> 16.0 + (hpFraction(target) >= 0.6f ? 4.0 : 0.0);
            case "triattack" -> 18.0;
            default -> 0.0;
        };
    }

    private boolean canApplyDamagingSecondaryStatus(String procStatusKey, Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle) {
        String normalizedStatusKey = normalizeKey(procStatusKey);
        if (normalizedStatusKey.isBlank()) {
            return false;
        }
        // The checks run in this order: a substitute blocks everything, then a duplicate volatile,
        // then an existing major status, then immunity. Volatile statuses skip the side and
        // terrain checks below.
        boolean nonVolatileStatus = NON_VOLATILE_STATUS_KEYS.contains(normalizedStatusKey);
        if (targetBattlePokemon != null) {
            if (hasVolatileContext(targetBattlePokemon, "substitute")) {
                return false;
            }
            // A volatile status is rejected if the target already has an equivalent one.
            if (!nonVolatileStatus && hasEquivalentVolatileStatus(targetBattlePokemon, normalizedStatusKey)) {
                return false;
            }
        }
        if (nonVolatileStatus && hasAnyMajorStatus(target, targetBattlePokemon)) {
            return false;
        }
        if (!canAffectWithStatus(normalizedStatusKey, target, targetBattlePokemon)) {
            return false;
        }
        if (!nonVolatileStatus) {
            return true;
        }
        ActiveBattlePokemon targetActive = getActiveBattlePokemon(targetBattlePokemon);
        // Without an active battle slot, side and terrain effects cannot be read, so the status is
        // assumed to land.
        if (targetActive == null) {
            return true;
        }
        if (hasSideContext(targetActive.getSide(), BattleContext.Type.MISC, "safeguard")) {
            return false;
        }
        String terrain = currentTerrainId(battle);
        // Terrain protects only a grounded target. Misty Terrain blocks every major status, while
        // Electric Terrain blocks only sleep.
        if (!terrain.isBlank() && isGrounded(target, targetBattlePokemon)) {
            if ("mistyterrain".equals(terrain)) {
                return false;
            }
            if (isSleepStatus(normalizedStatusKey) && "electricterrain".equals(terrain)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether another damaging move is also likely to KO. Candidates that match the
     * current move's normalized id are skipped, and so are moves with no template or with zero
     * effectiveness.
     */
    private boolean hasAlternativeLikelyKoDamageOption(String currentMoveKey, Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable PokemonBattle battle, List<InBattleMove> availableMoves) {
        for (InBattleMove candidate : availableMoves) {
            String candidateKey = normalizeKey(candidate.getId());
            if (candidateKey.equals(currentMoveKey)) {
                continue;
            }
            MoveTemplate template = resolveMoveTemplate(candidate.getId());
            if (template == null || !isDamagingMove(template)) {
                continue;
            }
            ElementalType moveType = resolveMoveType(candidate.getId(), template, attacker, attackerBattlePokemon, battle);
            double effectiveness = getEffectiveness(candidate.getId(), moveType, target, targetBattlePokemon);
            // Immune matchups are skipped before the damage estimate is made.
            if (effectiveness <= 0.0) {
                continue;
            }
            double estimate = estimateDamage(candidate.getId(), template, attacker, attackerBattlePokemon, target, targetBattlePokemon, battle, effectiveness);
            if (isLikelyKO(estimate, target)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTwoTurnBypassed(String normalizedMoveId, @Nullable PokemonBattle battle) {
        String weather = currentWeatherId(battle);
        // Only Solar Beam and Solar Blade skip their charge turn, and only in sun.
        return ("solarbeam".equals(normalizedMoveId) || "solarblade".equals(normalizedMoveId)) && isSunnyWeather(weather);
    }

    private boolean likelyMakesContact(String normalizedMoveId, MoveTemplate moveTemplate) {
        // Non-physical moves and unknown templates are never treated as making contact.
        if (moveTemplate == null || moveTemplate.getDamageCategory() != DamageCategories.INSTANCE.getPHYSICAL()) {
            return false;
        }
        // These physical moves are treated as not making contact.
        if (Set.of(
                "bonemerang",
                "bulletseed",
                "ceaselessedge",
                "dragondarts",
                "drillrun",
                "earthquake",
                "geargrind",
                "iciclespear",
                "magnitude",
                "pinmissile",
                "populationbomb",
                "precipiceblades",
                "rockblast",
                "rockslide",
                "scale shot",
                "scaleshot",
                "stoneaxe",
                "stoneedge",
                "thousandarrows",
                "watershuriken"
        ).contains(normalizedMoveId)) {
            return false;
        }
        return PUNCHING_MOVE_IDS.contains(normalizedMoveId)
                || BITE_MOVE_IDS.contains(normalizedMoveId)
                || HIGH_RECOIL_MOVE_IDS.contains(normalizedMoveId)
                || GUARANTEED_SPEED_DROP_DAMAGE_MOVES.contains(normalizedMoveId)
                || "trailblaze".equals(normalizedMoveId)
                || "rapidspin".equals(normalizedMoveId)
                || "heatcrash".equals(normalizedMoveId)
                || "heavyslam".equals(normalizedMoveId)
                || "poweruppunch".equals(normalizedMoveId)
                || true;
    }

    private boolean isUsefulStatusPressureUtilityMove(
            String normalizedMoveId,
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle
    ) {
        if (!isStatusPressureUtilityMove(normalizedMoveId) || target == null) {
            return false;
        }

        // A target at or below the low-HP threshold is left to damaging moves rather than status
        // pressure.
        if (hpFraction(target) <= settings.statusOpeningKoLowHpThreshold) {
            return false;
        }

        if (isStatusPressureUtilityMoveBlockedByBattleState(normalizedMoveId, targetBattlePokemon)) {
            return false;
        }

        int nonDamagingMoves = countKnownNonDamagingMoves(target);
        int damagingMoves = countKnownDamagingMoves(target);
        int recoveryMoves = countKnownRecoveryMoves(target);
        int setupMoves = countKnownNonDamagingSetupMoves(target);
        int protectMoves = countKnownMovesInSet(target, PROTECT_UTILITY_MOVES);
        // Only the Disable case reads this estimate.
        double incomingFraction = bestEstimatedIncomingDamageFraction(target, targetBattlePokemon, attacker, attackerBattlePokemon, battle);
        return switch (normalizedMoveId) {
            case "disable" -> damagingMoves <= 2 || incomingFraction >= 0.35;
            // Each choice item is checked under both spellings so either id form matches.
            case "torment" -> damagingMoves <= 2
                    || hasHeldItem(target, "choicescarf")
                    || hasHeldItem(target, "choice_scarf")
                    || hasHeldItem(target, "choiceband")
                    || hasHeldItem(target, "choice_band")
                    || hasHeldItem(target, "choicespecs")
                    || hasHeldItem(target, "choice_specs");
            // Volatile checks are guarded for a null battle Pokemon, and any one condition makes
            // Encore worth using.
            case "encore" -> totalPositiveBoostStages(targetBattlePokemon) > 0
                    || hasAnySideContext(getSide(targetBattlePokemon), BattleContext.Type.SCREEN, Set.of("reflect", "lightscreen", "auroraveil"))
                    || hasSideContext(getSide(targetBattlePokemon), BattleContext.Type.TAILWIND, "tailwind")
                    || (targetBattlePokemon != null && hasAnyVolatileContext(targetBattlePokemon, PROTECT_VOLATILE_EFFECT_IDS))
                    || (targetBattlePokemon != null && hasVolatileContext(targetBattlePokemon, "substitute"))
                    || recoveryMoves >= 1
                    || setupMoves >= 1;
            case "taunt" -> nonDamagingMoves >= 1
                    || recoveryMoves >= 1
                    || setupMoves >= 1
                    || protectMoves >= 1;
            default -> false;
        };
    }

    /**
     * Returns null for moves outside FIXED_DAMAGE_MOVE_IDS so the caller falls back to the normal
     * formula. Values are HP, e.g. Super Fang on a 151 HP target gives 75.5, and Endeavor at 120
     * vs 30 HP gives 90.
     */
    @Nullable
    private Double estimateFixedDamage(String moveId, Pokemon attacker, Pokemon target) {
        String normalizedMoveId = normalizeKey(moveId);
        if (!FIXED_DAMAGE_MOVE_IDS.contains(normalizedMoveId)) {
            return null;
        }

        return switch (normalizedMoveId) {
            case "dragonrage" -> 40.0;
            case "nightshade", "seismictoss" -> Math.max(1.0, attacker.getLevel());
            case "superfang", "naturesmadness", "ruination" -> Math.max(1.0, target.getCurrentHealth() / 2.0);
            // Endeavor is 0 when the attacker has as much HP as the target or more, never
            // negative.
            case "endeavor" -> Math.max(0.0, target.getCurrentHealth() - attacker.getCurrentHealth());
            case "finalgambit" -> Math.max(0.0, attacker.getCurrentHealth());
            case "sonicboom" -> 20.0;
            // Reached only if an id is added to FIXED_DAMAGE_MOVE_IDS without a case here, and
            // then the caller gets null.
            default -> null;
        };
    }

    /**
     * Power comes from the attacker/target weight ratio, e.g. 100 kg vs 20 kg is a ratio of 5,
     * giving 120. A missing target or unknown weight (0.0) gives 60.
     */
    private double estimateWeightRatioPower(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (target == null) {
            return 60.0;
        }

        double attackerWeight = getPokemonWeightKg(attacker, attackerBattlePokemon);
        double targetWeight = getPokemonWeightKg(target, targetBattlePokemon);
        if (attackerWeight <= 0.0 || targetWeight <= 0.0) {
            return 60.0;
        }

        double ratio = attackerWeight / targetWeight;
        if (ratio >= 5.0) {
            return 120.0;
        }
        if (ratio >= 4.0) {
            return 100.0;
        }
        if (ratio >= 3.0) {
            return 80.0;
        }
        if (ratio >= 2.0) {
            return 60.0;
        }
        return 40.0;
    }

    /**
     * An unknown weight of 0.0 falls to the lowest tier (20), while estimateWeightRatioPower
     * treats unknown weight as 60. A 30 kg target gives 60.
     */
    private double estimateTargetWeightPower(
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (target == null) {
            return 60.0;
        }

        double targetWeightKg = getPokemonWeightKg(target, targetBattlePokemon);
        if (targetWeightKg >= 200.0) {
            return 120.0;
        }
        if (targetWeightKg >= 100.0) {
            return 100.0;
        }
        if (targetWeightKg >= 50.0) {
            return 80.0;
        }
        if (targetWeightKg >= 25.0) {
            return 60.0;
        }
        if (targetWeightKg >= 10.0) {
            return 40.0;
        }
        return 20.0;
    }

    private double estimateElectroBallPower(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (target == null) {
            return 60.0;
        }

        double attackerSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
        double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);
        // The divisor is clamped to 1 to avoid division by zero. A ratio of exactly 1.0 gives 60.
        // 300 vs 100 speed gives 120.
        double ratio = attackerSpeed / Math.max(1.0, targetSpeed);
        if (ratio >= 4.0) {
            return 150.0;
        }
        if (ratio >= 3.0) {
            return 120.0;
        }
        if (ratio >= 2.0) {
            return 80.0;
        }
        if (ratio >= 1.0) {
            return 60.0;
        }
        return 40.0;
    }

    private double estimateGyroBallPower(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon
    ) {
        if (target == null) {
            return 60.0;
        }

        double attackerSpeed = getBattleAdjustedStat(attacker, attackerBattlePokemon, Stats.SPEED);
        double targetSpeed = getBattleAdjustedStat(target, targetBattlePokemon, Stats.SPEED);
        // Power is 25 times target speed over attacker speed, clamped to 1..150, e.g. 200 vs 50
        // gives 100.
        double power = 25.0 * (targetSpeed / Math.max(1.0, attackerSpeed));
        return Math.max(1.0, Math.min(150.0, power));
    }

    private double estimateFlailPower(Pokemon attacker) {
        // Current HP is floored at 1 and max HP at 1, so a fainted attacker counts as 1 HP and a
        // zero max never divides by zero.
        int currentHp = Math.max(1, attacker.getCurrentHealth());
        int maxHp = Math.max(1, attacker.getMaxHealth());
        double ratio = (double) currentHp / maxHp;
        // These bounds reduce to 1/48 (about 0.021) and 1/12 (about 0.083). For example, 10 of 100
        // HP is 0.1, under 3/16, so power is 100.
        if (ratio <= 48.0 / 2304.0) {
            return 200.0;
        }
        if (ratio <= 16.0 / 192.0) {
            return 150.0;
        }
        if (ratio <= 3.0 / 16.0) {
            return 100.0;
        }
        if (ratio <= 1.0 / 3.0) {
            return 80.0;
        }
        if (ratio <= 2.0 / 3.0) {
            return 40.0;
        }
        return 20.0;
    }

    /**
     * Form weight is tried first, and any exception falls back to the species weight. 0.0 means
     * the weight is unknown.
     */
    private double getPokemonWeightKg(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        Pokemon livePokemon = getLiveBattlePokemon(pokemon, battlePokemon);
        if (livePokemon == null) {
            return 0.0;
        }

        try {
            if (livePokemon.getForm() != null) {
                // Dividing by 10 gives kilograms, e.g. a raw 905 becomes 90.5.
                return Math.max(0.0, livePokemon.getForm().getWeight() / 10.0);
            }
        } catch (Throwable ignored) {
        }

        try {
            if (livePokemon.getSpecies() == null) {
                return 0.0;
            }
            return Math.max(0.0, livePokemon.getSpecies().getWeight() / 10.0);
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    private double getBattleAdjustedStat(Pokemon pokemon, @Nullable BattlePokemon battlePokemon, Stat stat) {
        return getBattleAdjustedStat(pokemon, battlePokemon, stat, false);
    }

    private double getBattleAdjustedStat(
            Pokemon pokemon,
            @Nullable BattlePokemon battlePokemon,
            Stat stat,
            boolean ignoreBoosts
    ) {
        int stage = ignoreBoosts ? 0 : getCurrentBoostStage(battlePokemon, stat);
        // The raw stat is scaled by the boost stage multiplier. With ignoreBoosts the stage is 0.
        return pokemon.getStat(stat) * boostMultiplier(stage);
    }

    /**
     * Every matching boost multiplies into one factor, so order has no effect. Technician needs
     * power in (0, 60], so 60 qualifies and 0 or 61 does not. 1.3333333333333333 is 4/3.
     */
    private double resolveAttackerAbilityPowerMultiplier(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon attacker,
            @Nullable Pokemon target,
            @Nullable ElementalType moveType,
            @Nullable PokemonBattle battle,
            double basePower,
            double effectiveness,
            boolean physicalMove,
            boolean specialMove
    ) {
        String abilityKey = abilityKey(attacker);
        // No ability means a neutral 1.0, and the sets and weather are not read.
        if (abilityKey.isBlank()) {
            return 1.0;
        }

        String moveKey = normalizeKey(moveId);
        String weather = currentWeatherId(battle);
        String terrain = currentTerrainId(battle);
        double multiplier = 1.0;
        if (hasAteStylePowerBoost(attacker, moveTemplate, moveType)) {
            multiplier *= 1.2;
        }
        if ("technician".equals(abilityKey) && basePower > 0.0 && basePower <= 60.0) {
            multiplier *= 1.5;
        }
        if ("sheerforce".equals(abilityKey) && hasSecondaryEffectChance(moveTemplate)) {
            multiplier *= 1.3;
        }
        if ("ironfist".equals(abilityKey) && PUNCHING_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.2;
        }
        if ("strongjaw".equals(abilityKey) && BITE_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.5;
        }
        if ("megalauncher".equals(abilityKey) && PULSE_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.5;
        }
        if ("sharpness".equals(abilityKey) && SLICING_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.5;
        }
        if ("punkrock".equals(abilityKey) && SOUND_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.3;
        }
        if ("reckless".equals(abilityKey) && RECKLESS_MOVE_IDS.contains(moveKey)) {
            multiplier *= 1.2;
        }
        if ("waterbubble".equals(abilityKey) && ElementalTypes.WATER.equals(moveType)) {
            multiplier *= 2.0;
        }
        if ("steelyspirit".equals(abilityKey) && ElementalTypes.STEEL.equals(moveType)) {
            multiplier *= 1.5;
        }
        if ("dragonsmaw".equals(abilityKey) && ElementalTypes.DRAGON.equals(moveType)) {
            multiplier *= 1.5;
        }
        if ("transistor".equals(abilityKey) && ElementalTypes.ELECTRIC.equals(moveType)) {
            multiplier *= 1.3;
        }
        if ("rockypayload".equals(abilityKey) && ElementalTypes.ROCK.equals(moveType)) {
            multiplier *= 1.5;
        }
        if ("neuroforce".equals(abilityKey) && effectiveness > 1.0) {
            multiplier *= 1.25;
        }
        if (isLowHpTypeBoostAbility(abilityKey, attacker, moveType)) {
            multiplier *= 1.5;
        }
        if ("solarpower".equals(abilityKey) && specialMove && isSunnyWeather(weather)) {
            multiplier *= 1.5;
        }
        if ("sandforce".equals(abilityKey)
                && isSandstormWeather(weather)
                && (ElementalTypes.GROUND.equals(moveType) || ElementalTypes.ROCK.equals(moveType) || ElementalTypes.STEEL.equals(moveType))) {
            multiplier *= 1.3;
        }
        if ("orichalcumpulse".equals(abilityKey) && physicalMove && isSunnyWeather(weather)) {
            multiplier *= 1.3333333333333333;
        }
        if ("hadronengine".equals(abilityKey) && specialMove && "electricterrain".equals(terrain)) {
            multiplier *= 1.3333333333333333;
        }
        return multiplier;
    }

    /**
     * Ability boosts apply only when the attacker's own stat is used (usesTargetStat false). The
     * highest-stat boost factor is applied in every case.
     */
    private double resolveAttackerAbilityStatMultiplier(
            Pokemon attacker,
            @Nullable BattlePokemon attackerBattlePokemon,
            @Nullable PokemonBattle battle,
            Stat attackingStatKey,
            @Nullable ElementalType moveType,
            boolean physicalMove,
            boolean specialMove,
            boolean usesTargetStat
    ) {
        String abilityKey = abilityKey(attacker);
        if (abilityKey.isBlank()) {
            return 1.0;
        }

        double multiplier = 1.0;
        if (!usesTargetStat && physicalMove && Stats.ATTACK.equals(attackingStatKey)) {
            if ("hugepower".equals(abilityKey) || "purepower".equals(abilityKey)) {
                multiplier *= 2.0;
            }
            if ("guts".equals(abilityKey) && hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
                multiplier *= 1.5;
            }
            if ("hustle".equals(abilityKey)) {
                multiplier *= 1.5;
            }
            if ("toxicboost".equals(abilityKey) && isPoisoned(attacker, attackerBattlePokemon)) {
                multiplier *= 1.5;
            }
            if ("gorillatactics".equals(abilityKey)) {
                multiplier *= 1.5;
            }
        }
        if (!usesTargetStat && specialMove && Stats.SPECIAL_ATTACK.equals(attackingStatKey) && "flareboost".equals(abilityKey) && isBurned(attacker, attackerBattlePokemon)) {
            multiplier *= 1.5;
        }

        multiplier *= highestStatBoostMultiplier(attacker, attackerBattlePokemon, battle, attackingStatKey);
        return multiplier;
    }

    /**
     * Only resisted hits are doubled, e.g. 0.5 becomes 1.0 overall. Zero effectiveness stays 1.0,
     * so an immunity is never lifted.
     */
    private double resolveAttackerAbilityEffectivenessMultiplier(Pokemon attacker, double effectiveness) {
        if (effectiveness <= 0.0) {
            return 1.0;
        }
        return hasAbility(attacker, "tintedlens") && effectiveness < 1.0 ? 2.0 : 1.0;
    }

    private double resolveDefenderAbilityEffectivenessMultiplier(
            Pokemon target,
            @Nullable ElementalType moveType,
            double effectiveness
    ) {
        // Only super-effective hits are cut, e.g. 2.0 becomes 1.5 overall.
        if (effectiveness <= 1.0) {
            return 1.0;
        }

        String abilityKey = abilityKey(target);
        if ("filter".equals(abilityKey) || "solidrock".equals(abilityKey) || "prismarmor".equals(abilityKey)) {
            return 0.75;
        }
        return 1.0;
    }

    /**
     * Stat boosts from these abilities are matched to the defending stat, then multiplied by the
     * highest-stat boost factor.
     */
    private double resolveDefenderAbilityStatMultiplier(
            Pokemon target,
            @Nullable BattlePokemon targetBattlePokemon,
            @Nullable PokemonBattle battle,
            Stat defendingStatKey,
            boolean physicalMove,
            boolean specialMove
    ) {
        String abilityKey = abilityKey(target);
        if (abilityKey.isBlank()) {
            return 1.0;
        }

        double multiplier = 1.0;
        if (physicalMove && Stats.DEFENCE.equals(defendingStatKey)) {
            if ("furcoat".equals(abilityKey)) {
                multiplier *= 2.0;
            }
            if ("marvelscale".equals(abilityKey) && hasAnyMajorStatus(target, targetBattlePokemon)) {
                multiplier *= 1.5;
            }
        }
        if (specialMove && Stats.SPECIAL_DEFENCE.equals(defendingStatKey) && "icescales".equals(abilityKey)) {
            multiplier *= 2.0;
        }

        multiplier *= highestStatBoostMultiplier(target, targetBattlePokemon, battle, defendingStatKey);
        return multiplier;
    }

    private double resolveDefenderAbilityDamageMultiplier(
            String moveId,
            MoveTemplate moveTemplate,
            Pokemon target,
            @Nullable ElementalType moveType,
            double effectiveness,
            boolean physicalMove,
            boolean specialMove
    ) {
        String abilityKey = abilityKey(target);
        if (abilityKey.isBlank()) {
            return 1.0;
        }

        String moveKey = normalizeKey(moveId);
        // Factors stack multiplicatively, e.g. Thick Fat against Fire gives 0.5, and Fluffy
        // against Fire gives 2.0.
        double multiplier = 1.0;
        // This halving needs HP at or above max, so one point of damage removes it.
        if (("multiscale".equals(abilityKey) || "shadowshield".equals(abilityKey))
                && target.getCurrentHealth() >= target.getMaxHealth()) {
            multiplier *= 0.5;
        }
        if (("thickfat".equals(abilityKey) || "heatproof".equals(abilityKey) || "waterbubble".equals(abilityKey))
                && ElementalTypes.FIRE.equals(moveType)) {
            multiplier *= 0.5;
        }
        if ("thickfat".equals(abilityKey) && ElementalTypes.ICE.equals(moveType)) {
            multiplier *= 0.5;
        }
        if ("dryskin".equals(abilityKey) && ElementalTypes.FIRE.equals(moveType)) {
            multiplier *= 1.25;
        }
        if ("purifyingsalt".equals(abilityKey) && ElementalTypes.GHOST.equals(moveType)) {
            multiplier *= 0.5;
        }
        if ("punkrock".equals(abilityKey) && SOUND_MOVE_IDS.contains(moveKey)) {
            multiplier *= 0.5;
        }
        if ("fluffy".equals(abilityKey) && ElementalTypes.FIRE.equals(moveType)) {
            multiplier *= 2.0;
        }
        return multiplier;
    }

    private double resolveWeatherDamageMultiplier(
            String moveId,
            @Nullable ElementalType moveType,
            @Nullable PokemonBattle battle
    ) {
        String weather = currentWeatherId(battle);
        String moveKey = normalizeKey(moveId);
        // A null move type returns 1.0 before the move id is read, so Hydro Steam with no resolved
        // type gets no sun boost.
        if (weather.isBlank() || moveType == null) {
            return 1.0;
        }

        if (isSunnyWeather(weather)) {
            // The Hydro Steam check comes before the Water branch, so that move gets 1.5 in sun,
            // while other Water moves are halved. Swapping these branches would halve it instead.
            if (ElementalTypes.FIRE.equals(moveType) || "hydrosteam".equals(moveKey)) {
                return 1.5;
            }
            if (ElementalTypes.WATER.equals(moveType)) {
                return 0.5;
            }
            return 1.0;
        }
        if (isRainWeather(weather)) {
            if (ElementalTypes.WATER.equals(moveType)) {
                return 1.5;
            }
            if (ElementalTypes.FIRE.equals(moveType)) {
                return 0.5;
            }
            return 1.0;
        }
        return 1.0;
    }

    // Mud Sport halves Electric moves, Water Sport halves Fire moves.
    private double resolveFieldPowerDampeningMultiplier(@Nullable ElementalType moveType, @Nullable PokemonBattle battle) {
        // Missing type or battle means no dampening. At most one branch applies since a move
        // has one type.
        if (moveType == null || battle == null) {
            return 1.0;
        }

        if (ElementalTypes.ELECTRIC.equals(moveType)
                && remainingBattleConditionTurnsAnyType(battle, "mudsport", FIELD_POWER_DAMPEN_DURATION_TURNS) > 0) {
            return 0.5;
        }
        if (ElementalTypes.FIRE.equals(moveType)
                && remainingBattleConditionTurnsAnyType(battle, "watersport", FIELD_POWER_DAMPEN_DURATION_TURNS) > 0) {
            return 0.5;
        }
        return 1.0;
    }

    /**
     * True only for damaging moves whose base and resolved types differ in the way the attacker's
     * ability explains.
     */
    private boolean hasAteStylePowerBoost(Pokemon attacker, MoveTemplate moveTemplate, @Nullable ElementalType resolvedType) {
        String abilityKey = abilityKey(attacker);
        if (abilityKey.isBlank() || !isDamagingMove(moveTemplate)) {
            return false;
        }

        // Intentar obtener el tipo base del movimiento de forma segura
        ElementalType baseType;
        // Any Throwable from the move template is treated as no boost.
        try {
            baseType = moveTemplate.getElementalType();
        } catch (Throwable ignored) {
            // Si la API falla, asumir que no se aplica el bonus para estar seguros
            return false;
        }

        if (baseType == null || resolvedType == null) {
            return false;
        }

        // Verificar si el tipo base es NORMAL y el resuelto es diferente
        boolean baseNormal = ElementalTypes.NORMAL.equals(baseType);
        boolean resolvedNormal = ElementalTypes.NORMAL.equals(resolvedType);

        // Normal turned into another type points to a -ate ability. Any other type turned into
        // Normal points to Normalize. Other combinations return false.
        if (baseNormal && !resolvedNormal) {
            return "pixilate".equals(abilityKey) || "aerilate".equals(abilityKey) ||
                   "refrigerate".equals(abilityKey) || "galvanize".equals(abilityKey);
        }

        if (!baseNormal && resolvedNormal) {
            return "normalize".equals(abilityKey);
        }

        return false;
    }

    /**
     * An empty array means no secondary effect. The chance values themselves are not inspected, so
     * a listed 0 still counts.
     */
    private boolean hasSecondaryEffectChance(MoveTemplate moveTemplate) {
        return moveTemplate != null
                && moveTemplate.getEffectChances() != null
                && moveTemplate.getEffectChances().length > 0;
    }

    private boolean isLowHpTypeBoostAbility(String abilityKey, Pokemon attacker, @Nullable ElementalType moveType) {
        if (abilityKey == null || abilityKey.isBlank() || moveType == null) {
            return false;
        }
        // The boost still applies at exactly one third of max HP.
        if (hpFraction(attacker) > (1.0F / 3.0F)) {
            return false;
        }

        return ("blaze".equals(abilityKey) && ElementalTypes.FIRE.equals(moveType))
                || ("torrent".equals(abilityKey) && ElementalTypes.WATER.equals(moveType))
                || ("overgrow".equals(abilityKey) && ElementalTypes.GRASS.equals(moveType))
                || ("swarm".equals(abilityKey) && ElementalTypes.BUG.equals(moveType));
    }

    /**
     * Weather ids are compared exactly, as returned by currentWeatherId.
     */
    private boolean isSunnyWeather(String weather) {
        return "sunny".equals(weather) || "sunnyday".equals(weather) || "desolateland".equals(weather);
    }

    private boolean isRainWeather(String weather) {
        return "raining".equals(weather) || "raindance".equals(weather) || "primordialsea".equals(weather);
    }

    private boolean isSandstormWeather(String weather) {
        return "sandstorm".equals(weather);
    }

    private boolean isSoundMove(String moveId) {
        return SOUND_MOVE_IDS.contains(normalizeKey(moveId));
    }

    private boolean isBulletproofBlockedMove(String moveId) {
        return BULLETPROOF_MOVE_IDS.contains(normalizeKey(moveId));
    }

    private double getBattleAdjustedStatWithProjectedBoosts(Pokemon pokemon,
                                                            @Nullable BattlePokemon battlePokemon,
                                                            Stat stat,
                                                            Map<Stat, Integer> projectedBoosts) {
        int currentStage = getCurrentBoostStage(battlePokemon, stat);
        int addedStages = positiveBoostAmount(projectedBoosts, stat);
        // Current and projected stages are summed and then clamped, so +5 plus 3 added gives stage
        // 6 (×4.0), not 8.
        return pokemon.getStat(stat) * boostMultiplier(clampBoostStage(currentStage + addedStages));
    }

    /**
     * Stage +2 gives 2.0, +6 gives 4.0, -2 gives 0.5, -6 gives 0.25. Callers clamp the stage
     * first.
     */
    private double boostMultiplier(int stage) {
        if (stage >= 0) {
            return (2.0 + stage) / 2.0;
        }
        return 2.0 / (2.0 - stage);
    }

    private int clampBoostStage(int stage) {
        return Math.max(-6, Math.min(6, stage));
    }

    private int totalPositiveBoostStages(@Nullable BattlePokemon battlePokemon) {
        if (battlePokemon == null) {
            return 0;
        }

        int total = 0;
        for (Stat stat : List.of(Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK,
                                 Stats.SPECIAL_DEFENCE, Stats.SPEED, Stats.ACCURACY, Stats.EVASION)) {
            // Negative stages do not offset positive ones: +2 Attack and -2 Defence total 2. Null
            // gives 0.
            total += Math.max(0, getCurrentBoostStage(battlePokemon, stat));
        }
        return total;
    }

    private boolean hasAnyMajorStatus(@Nullable Pokemon pokemon) {
        return hasAnyMajorStatus(pokemon, null);
    }

    private boolean hasAnyMajorStatus(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        return !currentStatusKey(pokemon, battlePokemon).isBlank();
    }

    private boolean canBenefitFromStatusCureMove(String normalizedMoveId, Pokemon attacker,
                                                 @Nullable BattlePokemon attackerBattlePokemon) {
        // Refresh only helps the user and cures burn, paralysis and poison, not sleep or freeze.
        // Other cure moves count if any living party member or the attacker has a status.
        if ("refresh".equals(normalizedMoveId)) {
            return isRefreshCurableStatus(attacker, attackerBattlePokemon);
        }
        return countStatusedPartyPokemon(attackerBattlePokemon) > 0
               || hasAnyMajorStatus(attacker, attackerBattlePokemon);
    }

    private boolean hasUrgentSelfStatusCureOpportunity(Pokemon attacker,
                                                       @Nullable BattlePokemon attackerBattlePokemon,
                                                       List<InBattleMove> availableMoves) {
        // Without a major status, no urgent cure needed
        if (!hasAnyMajorStatus(attacker, attackerBattlePokemon)) {
            return false;
        }

        // Check if we have a cure move available AND it can benefit us
        for (InBattleMove move : availableMoves) {
            if (move == null || !move.canBeUsed()) {
                continue;
            }
            String normalizedMoveId = normalizeKey(move.getId());
            if (isStatusCureUtilityMove(normalizedMoveId) || isDamagingStatusCureMove(normalizedMoveId)) {
                if (canBenefitFromStatusCureMove(normalizedMoveId, attacker, attackerBattlePokemon)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isRefreshCurableStatus(@Nullable Pokemon pokemon) {
        return isRefreshCurableStatus(pokemon, null);
    }

    private boolean isRefreshCurableStatus(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "brn".equals(statusKey)
            || "burn".equals(statusKey)
            || "par".equals(statusKey)
            || "paralysis".equals(statusKey)
            || "psn".equals(statusKey)
            || "poison".equals(statusKey)
            || "tox".equals(statusKey)
            || "toxic".equals(statusKey);
    }

    /**
     * Counts living party pokemon of the attacker's actor that have any major status condition.
     */
    private int countStatusedPartyPokemon(@Nullable BattlePokemon attackerBattlePokemon) {
        if (attackerBattlePokemon == null || attackerBattlePokemon.getActor() == null
                || attackerBattlePokemon.getActor().getPokemonList() == null) {
            return 0;
        }
        int count = 0;
        for (BattlePokemon partyPokemon : attackerBattlePokemon.getActor().getPokemonList()) {
            // Fainted members are skipped, so their status does not count.
            if (partyPokemon == null || partyPokemon.getHealth() <= 0) {
                continue;
            }
            if (hasAnyMajorStatus(partyPokemon.getEffectedPokemon(), partyPokemon)) {
                count++;
            }
        }
        return count;
    }

    private double selfStatusCureValue(String statusKey,
                                       Pokemon attacker,
                                       @Nullable BattlePokemon attackerBattlePokemon,
                                       @Nullable Pokemon target,
                                       @Nullable BattlePokemon targetBattlePokemon,
                                       @Nullable PokemonBattle battle) {
        String normalizedStatusKey = normalizeKey(statusKey);
        // Base scores by status. An unknown or blank key scores 60. Penalties below stack: burn on
        // a Guts physical attacker gives 120 + 36 - 26 = 130, and toxic with Poison Heal and Guts
        // gives 160 - 36 - 26 = 98.
        double score = switch (normalizedStatusKey) {
            case "tox", "toxic" -> 160.0;
            case "psn", "poison" -> 120.0;
            case "brn", "burn" -> 120.0 + (isLikelyPhysicalAttacker(attacker) ? 36.0 : 0.0);
            case "par", "paralysis" -> {
                double value = 110.0;
                // The outsped bonus is skipped under Trick Room, where the slower side acts
                // first, so being slower is no loss there.
                if (!"trickroom".equals(currentRoomId(battle))
                            && target != null
                            && getEffectiveSpeedStat(target, targetBattlePokemon, battle) > getEffectiveSpeedStat(attacker, attackerBattlePokemon, battle)) {
                    value += 36.0;
                }
                yield value;
            }
            case "slp", "sleep", "frz", "freeze" -> 140.0;
            default -> 60.0;
        };

        // Flare Boost gains from burn, so curing it is worth less.
        if (("brn".equals(normalizedStatusKey) || "burn".equals(normalizedStatusKey))
                && hasAbility(attacker, "flareboost")) {
            score -= 30.0;
        }
        // Poison Heal and Toxic Boost gain from poison, so curing it is worth less.
        if (("psn".equals(normalizedStatusKey)
            || "poison".equals(normalizedStatusKey)
            || "tox".equals(normalizedStatusKey)
            || "toxic".equals(normalizedStatusKey))
            && (hasAbility(attacker, "poisonheal") || hasAbility(attacker, "toxicboost"))) {
            score -= 36.0;
        }
        // These abilities benefit from any major status, hence the flat cut across every key.
        if ((hasAbility(attacker, "guts")
            || hasAbility(attacker, "quickfeet")
            || hasAbility(attacker, "marvelscale"))
                && NON_VOLATILE_STATUS_KEYS.contains(normalizedStatusKey)) {
            score -= 26.0;
        }
        return score;
    }

    private boolean isPoisoned(@Nullable Pokemon pokemon) {
        return isPoisoned(pokemon, null);
    }

    private boolean isPoisoned(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "psn".equals(statusKey)
            || "tox".equals(statusKey)
            || "poison".equals(statusKey)
            || "toxic".equals(statusKey);
    }

    private boolean isSleeping(@Nullable Pokemon pokemon) {
        return isSleeping(pokemon, null);
    }

    private boolean isSleeping(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "slp".equals(statusKey)
            || "sleep".equals(statusKey);
    }

    private boolean isParalyzed(@Nullable Pokemon pokemon) {
        return isParalyzed(pokemon, null);
    }

    private boolean isParalyzed(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "par".equals(statusKey)
            || "paralysis".equals(statusKey);
    }

    private boolean isBurned(@Nullable Pokemon pokemon) {
        return isBurned(pokemon, null);
    }

    private boolean isBurned(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        String statusKey = currentStatusKey(pokemon, battlePokemon);
        return "brn".equals(statusKey)
            || "burn".equals(statusKey);
    }

    private String currentStatusKey(@Nullable Pokemon pokemon) {
        return currentStatusKey(pokemon, null);
    }

    /**
     * A status on the Pokemon itself wins. The battle context is consulted only when none is set.
     * Both sources are normalized, so either the short or the long key form can come back. The
     * result is "" when nothing is found.
     */
    private String currentStatusKey(@Nullable Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        if (pokemon != null
                && pokemon.getStatus() != null
                && pokemon.getStatus().getStatus() != null) {
            return normalizeKey(pokemon.getStatus().getStatus().getShowdownName());
        }
        if (battlePokemon == null || battlePokemon.getContextManager() == null
                || battlePokemon.getContextManager().get(BattleContext.Type.STATUS) == null
                || battlePokemon.getContextManager().get(BattleContext.Type.STATUS).isEmpty()) {
            return "";
        }

        // Find the last element in the collection (iteration order as proxy for recency)
        Collection<BattleContext> statuses = battlePokemon.getContextManager().get(BattleContext.Type.STATUS);
        BattleContext latestStatus = null;
        for (BattleContext statusContext : statuses) {
            latestStatus = statusContext; // Keep updating to get the last one
        }

        return latestStatus != null ? normalizeKey(latestStatus.getId()) : "";
    }

    private double highestStatBoostMultiplier(Pokemon pokemon,
                                              @Nullable BattlePokemon battlePokemon,
                                              @Nullable PokemonBattle battle,
                                              Stat stat) {
        if (!isHighestStatBoostActive(pokemon, battlePokemon, battle, stat)) {
            return 1.0;
        }

        // Speed gets 1.5. Every other stat gets 1.3.
        return Stats.SPEED.equals(stat) ? 1.5 : 1.3;
    }

    private boolean isHighestStatBoostActive(Pokemon pokemon,
                                             @Nullable BattlePokemon battlePokemon,
                                             @Nullable PokemonBattle battle,
                                             Stat stat) {
        String ability = abilityKey(pokemon);
        if (!"protosynthesis".equals(ability) && !"quarkdrive".equals(ability)) {
            return false;
        }

        boolean active = false;
        if ("protosynthesis".equals(ability)) {
            // Booster Energy activates either ability regardless of weather or terrain.
            active = isSunnyWeather(currentWeatherId(battle)) || hasHeldItem(pokemon, "booster_energy");
        } else if ("quarkdrive".equals(ability)) {
            active = "electricterrain".equals(currentTerrainId(battle)) || hasHeldItem(pokemon, "booster_energy");
        }

        if (!active) {
            return false;
        }

        // These come from getBattleAdjustedStat, before the item, weather and Tailwind factors
        // applied in the speed path.
        Map<Stat, Double> statValues = Map.of(
                Stats.ATTACK, getBattleAdjustedStat(pokemon, battlePokemon, Stats.ATTACK),
                Stats.DEFENCE, getBattleAdjustedStat(pokemon, battlePokemon, Stats.DEFENCE),
                Stats.SPECIAL_ATTACK, getBattleAdjustedStat(pokemon, battlePokemon, Stats.SPECIAL_ATTACK),
                Stats.SPECIAL_DEFENCE, getBattleAdjustedStat(pokemon, battlePokemon, Stats.SPECIAL_DEFENCE),
                Stats.SPEED, getBattleAdjustedStat(pokemon, battlePokemon, Stats.SPEED)
        );
        double highest = Double.NEGATIVE_INFINITY;
        for (double value : statValues.values()) {
            highest = Math.max(highest, value);
        }

        // Ties within 0.0001 all count as highest, so several stats can report active at once. A
        // stat outside the five compares as 0.0 and matches only if all five are about 0.
        return Math.abs(statValues.getOrDefault(stat, 0.0) - highest) < 0.0001;
    }

    private double getEffectiveSpeedStat(Pokemon pokemon, @Nullable BattlePokemon battlePokemon, @Nullable PokemonBattle battle) {
        double speed = getBattleAdjustedStat(pokemon, battlePokemon, Stats.SPEED);
        // Item and ability factors compound. With Choice Scarf and Chlorophyll in sun, 100 speed
        // becomes 300, and Tailwind below doubles that to 600.
        speed *= resolveSpeedItemAndAbilityMultiplier(pokemon, battlePokemon, battle);

        BattleSide side = getSide(battlePokemon);
        // Tailwind is applied after item and ability factors and only when the side can be
        // resolved.
        if (side != null && hasSideContext(side, BattleContext.Type.TAILWIND, "tailwind")) {
            speed *= 2.0;
        }
        return speed;
    }

    private double resolveSpeedItemAndAbilityMultiplier(Pokemon pokemon, @Nullable BattlePokemon battlePokemon, @Nullable PokemonBattle battle) {
        double multiplier = 1.0;
        String itemKey = itemKey(pokemon);
        if ("choice_scarf".equals(itemKey) || "choicescarf".equals(itemKey)) {
            multiplier *= 1.5;
        }

        String abilityKey = abilityKey(pokemon);
        String weather = currentWeatherId(battle);
        if ("chlorophyll".equals(abilityKey) && isSunnyWeather(weather)) {
            multiplier *= 2.0;
        }
        if ("swiftswim".equals(abilityKey) && isRainWeather(weather)) {
            multiplier *= 2.0;
        }
        if ("sandrush".equals(abilityKey) && isSandstormWeather(weather)) {
            multiplier *= 2.0;
        }
        if ("slushrush".equals(abilityKey) && isSnowWeather(weather)) {
            multiplier *= 2.0;
        }

        // Reuses the ability check, so a speed-highest Protosynthesis or Quark Drive adds ×1.5.
        // The multiplier here stands in for highestStatBoostMultiplier's speed case, so both must
        // not be applied together.
        if (isHighestStatBoostActive(pokemon, battlePokemon, battle, Stats.SPEED)) {
            multiplier *= 1.5;
        }

        return multiplier;
    }

    private boolean isLikelyPhysicalAttacker(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }

        int physicalMoves = countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getPHYSICAL());
        int specialMoves = countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getSPECIAL());

        // With equal counts, Attack >= Special Attack decides, and isLikelySpecialAttacker uses
        // the strict opposite. For a non-null Pokemon exactly one of the two is true.
        if (physicalMoves != specialMoves) {
            return physicalMoves > specialMoves;
        }

        // Si no hay información concreta de movimientos, usar una preferencia suave por el ataque.
        return pokemon.getStat(Stats.ATTACK) >= pokemon.getStat(Stats.SPECIAL_ATTACK);
    }

    private boolean isLikelySpecialAttacker(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }

        int physicalMoves = countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getPHYSICAL());
        int specialMoves = countKnownDamagingMovesByCategory(pokemon, DamageCategories.INSTANCE.getSPECIAL());

        if (physicalMoves != specialMoves) {
            return specialMoves > physicalMoves;
        }

        // Strict comparison keeps this the complement of isLikelyPhysicalAttacker on a tie.
        return pokemon.getStat(Stats.SPECIAL_ATTACK) > pokemon.getStat(Stats.ATTACK);
    }

    /**
     * Only checks that evolution entries exist, not whether their conditions are met. Any failure
     * counts as no evolution.
     */
    private boolean canEvolve(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }
        try {
            return pokemon.getForm() != null
                    && pokemon.getForm().getEvolutions() != null
                    && !pokemon.getForm().getEvolutions().isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String itemKey(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return "";
        }
        // An empty held stack or any failure while reading the item gives "".
        try {
            if (pokemon.heldItem().method_7960()) {
                return "";
            }
            return normalizeKey(class_7923.field_41178.method_10221(pokemon.heldItem().method_7909()).method_12832());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private boolean hasHeldItem(@Nullable Pokemon pokemon, String itemId) {
        // Both sides are normalized, so either key style can be passed.
        return itemKey(pokemon).equals(normalizeKey(itemId));
    }

    /**
     * Hail and both snow ids count as snow for Slush Rush.
     */
    private boolean isSnowWeather(String weather) {
        return "hail".equals(weather) || "snow".equals(weather) || "snowscape".equals(weather);
    }

    /**
     * Scores setting up a weather move. Only these four ids add move synergy; any other id gets
     * the base 18 plus the type bonus. Example: Sunny Day from a Fire type whose only synergistic
     * move is a 90-power single hit scores 18 + 12 + 10 + 4 + 12 = 56.
     */
    private double weatherMoveSynergy(Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, List<InBattleMove> availableMoves, @Nullable PokemonBattle battle, ElementalType preferredType, String normalizedWeatherMoveId) {
        double score = 18.0;
        if (this.hasElementalType(attacker, attackerBattlePokemon, preferredType)) {
            score += 12.0;
        }
        int synergisticDamageMoves = 0;
        double strongestSynergisticPower = 0.0;
        for (InBattleMove move : availableMoves) {
            MoveTemplate template = this.resolveMoveTemplate(move.getId());
            if (template == null || !this.isDamagingMove(template)) continue;
            String moveKey = normalizeKey(move.getId());
            ElementalType moveType = this.resolveMoveType(move.getId(), template, attacker, attackerBattlePokemon, battle);
            boolean synergisticMove = false;
            if (normalizedWeatherMoveId.equals("sunnyday") && (ElementalTypes.FIRE.equals(moveType) || "solarbeam".equals(moveKey) || "solarblade".equals(moveKey) || "weatherball".equals(moveKey))) {
                synergisticMove = true;
            } else if (normalizedWeatherMoveId.equals("raindance") && (ElementalTypes.WATER.equals(moveType) || "thunder".equals(moveKey) || "weatherball".equals(moveKey))) {
                synergisticMove = true;
            } else if (normalizedWeatherMoveId.equals("sandstorm") && (ElementalTypes.ROCK.equals(moveType) || ElementalTypes.GROUND.equals(moveType) || "weatherball".equals(moveKey))) {
                synergisticMove = true;
            } else if (normalizedWeatherMoveId.equals("snowscape") && (ElementalTypes.ICE.equals(moveType) || "auroraveil".equals(moveKey) || "weatherball".equals(moveKey))) {
                synergisticMove = true;
            }
            if (!synergisticMove) continue;
            ++synergisticDamageMoves;
            score += normalizedWeatherMoveId.equals("sandstorm") ? 8.0 : 10.0;
            // Power is multiplied by the expected hit count, so a multi-hit move can reach a
            // higher tier than its listed power.
            strongestSynergisticPower = Math.max(strongestSynergisticPower, this.resolveEffectivePower(move.getId(), template, attacker, attackerBattlePokemon, null, null, battle) * this.expectedMultiHitCount(moveKey, attacker));
        }
        score += synergisticDamageMoves >= 2 ? 8.0 : (synergisticDamageMoves == 1 ? 4.0 : 0.0);
        if (strongestSynergisticPower >= 110.0) {
            score += 18.0;
        } else if (strongestSynergisticPower >= 90.0) {
            score += 12.0;
        } else if (strongestSynergisticPower >= 60.0) {
            score += 6.0;
        }
        return score;
    }

    /**
     * Base 10, +8 for sharing the terrain type, -16 when not grounded, and +7 per damaging move of
     * that type or Terrain Pulse. A non-grounded user of the type with two such moves scores 10 +
     * 8 - 16 + 14 = 16.
     */
    private double terrainMoveSynergy(Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, List<InBattleMove> availableMoves, @Nullable PokemonBattle battle, ElementalType terrainType) {
        double score = 10.0;
        if (this.hasElementalType(attacker, attackerBattlePokemon, terrainType)) {
            score += 8.0;
        }
        if (!this.isGrounded(attacker, attackerBattlePokemon)) {
            score -= 16.0;
        }
        for (InBattleMove move : availableMoves) {
            MoveTemplate template = this.resolveMoveTemplate(move.getId());
            if (template == null || !this.isDamagingMove(template)) continue;
            String moveKey = normalizeKey(move.getId());
            if (!terrainType.equals(this.resolveMoveType(move.getId(), template, attacker, attackerBattlePokemon, battle)) && !"terrainpulse".equals(moveKey)) continue;
            score += 7.0;
        }
        return score;
    }

    private boolean hasHeldItem(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return false;
        }
        try {
            // Any error while reading the held item counts as no item.
            return !pokemon.heldItem().method_7960();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private String abilityKey(@Nullable Pokemon pokemon) {
        if (pokemon == null || pokemon.getAbility() == null) {
            return "";
        }
        return normalizeKey(pokemon.getAbility().getName());
    }

    private boolean hasAbility(@Nullable Pokemon pokemon, String abilityId) {
        return this.abilityKey(pokemon).equals(normalizeKey(abilityId));
    }

    private double resolveStabMultiplier(Pokemon attacker, @Nullable ElementalType moveType) {
        if (!this.hasStab(attacker, moveType)) {
            return 1.0;
        }
        // Adaptability fixes the multiplier at 2.0 and ignores the configured STAB value.
        return this.hasAbility(attacker, "adaptability") ? 2.0 : this.settings.stabMultiplier;
    }

    private double randomJitter() {
        double range = this.settings.jitterRange;
        // The result is uniform in [-range, range). A range of 5 gives values from -5 up to just
        // under 5.
        return RANDOM.nextDouble() * range * 2.0 - range;
    }

    private boolean hasStab(Pokemon attacker, @Nullable ElementalType moveType) {
        if (moveType == null) {
            return false;
        }
        String moveTypeKey = this.typeKey(moveType);
        for (ElementalType type : attacker.getTypes()) {
            if (!moveTypeKey.equals(this.typeKey(type))) continue;
            return true;
        }
        return false;
    }

    private double getEffectiveness(String moveId, @Nullable ElementalType attackType, Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        String normalizedMoveId = normalizeKey(moveId);
        if (attackType == null) {
            return 1.0;
        }
        // Air Balloon makes Ground moves score 0 unless the target is forced to the ground. This
        // check runs ahead of the Flying Press branch.
        if (ElementalTypes.GROUND.equals(attackType) && this.hasHeldItem(target, "air_balloon") && !this.isForcedGrounded(targetBattlePokemon)) {
            return 0.0;
        }
        if ("flyingpress".equals(normalizedMoveId)) {
            // Flying Press is scored as both types at once. For example, a Fighting value of 2.0
            // times a Flying value of 0.5 gives 1.0.
            return this.getEffectiveness(ElementalTypes.FIGHTING, target, targetBattlePokemon) * this.getEffectiveness(ElementalTypes.FLYING, target, targetBattlePokemon);
        }
        double effectiveness = this.getEffectiveness(attackType, target, targetBattlePokemon);
        // Freeze-Dry quadruples the chart value against any Water type, so 0.5 becomes 2.0.
        if ("freezedry".equals(normalizedMoveId) && this.hasElementalType(target, targetBattlePokemon, ElementalTypes.WATER)) {
            effectiveness *= 4.0;
        }
        return effectiveness;
    }

    private double getEffectiveness(@Nullable ElementalType attackType, Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        if (attackType == null) {
            return 1.0;
        }
        // The check is repeated here so callers of this overload also get the Air Balloon rule.
        if (ElementalTypes.GROUND.equals(attackType) && this.hasHeldItem(target, "air_balloon") && !this.isForcedGrounded(targetBattlePokemon)) {
            return 0.0;
        }
        double result = 1.0;
        boolean suppressGroundImmunity = this.suppressGroundImmunity(attackType, targetBattlePokemon);
        for (ElementalType defenderType : this.getCurrentTypes(target, targetBattlePokemon)) {
            // Dropping Flying keeps its zero from wiping out the product, so a grounded Flying
            // target is scored by its other type alone.
            if (suppressGroundImmunity && ElementalTypes.FLYING.equals(defenderType)) continue;
            result *= this.getChartValue(attackType, defenderType);
        }
        return result;
    }

    private double getChartValue(ElementalType attackType, ElementalType defenderType) {
        Method method = tryResolveAiUtilityMethod();
        if (method == null || aiUtilityInstance == null) {
            return 1.0;
        }
        try {
            // Both types are swapped for the registered instance of the same name before the
            // reflected call, or kept as given when no instance is registered.
            ElementalType canonicalAttackType = this.canonicalType(attackType);
            ElementalType canonicalDefenderType = this.canonicalType(defenderType);
            Object result = method.invoke(aiUtilityInstance, canonicalAttackType, canonicalDefenderType);
            // A missing utility, a non-numeric result or any thrown error all yield a neutral 1.0.
            if (!(result instanceof Number number)) return 1.0;
            return number.doubleValue();
        } catch (Throwable ignored) {
            return 1.0;
        }
    }

    private ElementalType canonicalType(ElementalType type) {
        if (type == null) {
            return null;
        }
        ElementalType canonical = ElementalTypes.get(type.getName());
        return canonical != null ? canonical : type;
    }

    private ElementalType resolveMoveType(String moveId, MoveTemplate moveTemplate, @Nullable Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon, @Nullable PokemonBattle battle) {
        if (moveTemplate == null) {
            return null;
        }
        // A blank id falls back to the template name, which is how the two-argument overload
        // reaches the special cases below.
        String normalizedMoveId = normalizeKey(moveId.isBlank() ? moveTemplate.getName() : moveId);
        if ("weatherball".equals(normalizedMoveId)) {
            // Unknown or absent weather falls back to the template type.
            return switch (this.currentWeatherId(battle)) {
                case "sunny", "sunnyday", "desolateland" -> ElementalTypes.FIRE;
                case "raining", "raindance", "primordialsea" -> ElementalTypes.WATER;
                case "sandstorm" -> ElementalTypes.ROCK;
                case "hail", "snow", "snowscape" -> ElementalTypes.ICE;
                default -> this.fallbackMoveType(moveTemplate, attacker);
            };
        }
        // Terrain Pulse changes type only for a grounded attacker; otherwise it keeps its template
        // type.
        if ("terrainpulse".equals(normalizedMoveId) && attacker != null && this.isGrounded(attacker, attackerBattlePokemon)) {
            return switch (this.currentTerrainId(battle)) {
                case "electricterrain" -> ElementalTypes.ELECTRIC;
                case "grassyterrain" -> ElementalTypes.GRASS;
                case "psychicterrain" -> ElementalTypes.PSYCHIC;
                case "mistyterrain" -> ElementalTypes.FAIRY;
                default -> this.fallbackMoveType(moveTemplate, attacker);
            };
        }
        if ("terablast".equals(normalizedMoveId)) {
            ElementalType teraType = this.resolveActiveTeraType(attacker, attackerBattlePokemon);
            if (teraType != null) {
                return teraType;
            }
        }
        return this.fallbackMoveType(moveTemplate, attacker);
    }

    private ElementalType resolveMoveType(MoveTemplate moveTemplate, @Nullable Pokemon attacker) {
        return this.resolveMoveType(moveTemplate != null ? moveTemplate.getName() : "", moveTemplate, attacker, null, null);
    }

    private ElementalType fallbackMoveType(MoveTemplate moveTemplate, @Nullable Pokemon attacker) {
        if (moveTemplate == null) {
            return null;
        }
        try {
            // The attacker-dependent type is tried first, then the declared type. The result is
            // null only when both fail.
            ElementalType effective = moveTemplate.getEffectiveElementalType(attacker);
            if (effective != null) {
                return effective;
            }
        } catch (Throwable ignored) {
        }
        try {
            return moveTemplate.getElementalType();
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private Method tryResolveAiUtilityMethod() {
        // Once a lookup has been attempted this path skips the lock; the volatile fields make the
        // stored handles visible to other threads.
        if (aiUtilityLookupAttempted) {
            return aiUtilityDamageMethod;
        }
        synchronized (AI_UTILITY_LOOKUP_LOCK) {
            if (aiUtilityLookupAttempted) {
                return aiUtilityDamageMethod;
            }
            try {
                Class<?> utilityClass = Class.forName(AI_UTILITY_CLASS);
                aiUtilityInstance = utilityClass.getField("INSTANCE").get(null);
                aiUtilityDamageMethod = utilityClass.getMethod("getDamageMultiplier", ElementalType.class, ElementalType.class);
                aiUtilityCanAffectStatusMethod = utilityClass.getMethod("canAffectWithStatus", String.class, Iterable.class, Ability.class);
                aiUtilityStatusMovesGetterMethod = utilityClass.getMethod("getStatusMoves");
                aiUtilityTypeImmuneAbilitiesGetterMethod = utilityClass.getMethod("getTypeImmuneAbilities");
                aiUtilityBoostFromMovesGetterMethod = utilityClass.getMethod("getBoostFromMoves");
            } catch (Throwable ignored) {
                // Any failure clears every handle, so callers never use a partly resolved set;
                // each caller then falls back on its own default.
                aiUtilityInstance = null;
                aiUtilityDamageMethod = null;
                aiUtilityCanAffectStatusMethod = null;
                aiUtilityStatusMovesGetterMethod = null;
                aiUtilityTypeImmuneAbilitiesGetterMethod = null;
                aiUtilityBoostFromMovesGetterMethod = null;
            }
            // The flag is set once the lookup has run, so a failed lookup is never retried and
            // every later call takes the fast path with the handles stored above.
            aiUtilityLookupAttempted = true;
            return aiUtilityDamageMethod;
        }
    }

    @Nullable
    private String resolveStatusMoveKey(String moveId) {
        if (moveId == null || moveId.isBlank()) {
            return null;
        }
        return this.getStatusMoves().get(normalizeKey(moveId));
    }

    @Nullable
    private String resolveEvaluatedStatusMoveKey(String moveId, @Nullable Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon) {
        String normalizedMoveId = normalizeKey(moveId);
        // A non-Ghost Curse boosts the user, so it yields null instead of a status key.
        if (this.isSelfSetupCurse(normalizedMoveId, attacker, attackerBattlePokemon)) {
            return null;
        }
        return this.resolveStatusMoveKey(normalizedMoveId);
    }

    private boolean isSelfSetupCurse(String normalizedMoveId, @Nullable Pokemon attacker, @Nullable BattlePokemon attackerBattlePokemon) {
        // Curse from a non-Ghost user boosts the user and should not be scored as an opponent status penalty.
        return "curse".equals(normalizedMoveId)
            && attacker != null
            && !this.hasElementalType(attacker, attackerBattlePokemon, ElementalTypes.GHOST);
    }

    private boolean canAffectWithStatus(String statusKey, Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        this.tryResolveAiUtilityMethod();
        Method canAffectMethod = aiUtilityCanAffectStatusMethod;
        if (canAffectMethod != null && aiUtilityInstance != null) {
            try {
                // The target's current types and ability are passed in. A non-Boolean result or an
                // error drops to the local table.
                Object result = canAffectMethod.invoke(aiUtilityInstance, statusKey, this.getCurrentTypes(target, targetBattlePokemon), target.getAbility());
                if (result instanceof Boolean canAffect) {
                    return canAffect;
                }
            } catch (Throwable ignored) {
            }
        }
        return this.fallbackCanAffectWithStatus(statusKey, target, targetBattlePokemon);
    }

    private boolean isBlockedBySpecialAbility(String moveId, MoveTemplate moveTemplate, Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable ElementalType moveType) {
        String ability = this.abilityKey(target);
        if (ability.isBlank()) {
            return false;
        }
        if ("soundproof".equals(ability) && this.isSoundMove(moveId)) {
            return true;
        }
        if ("bulletproof".equals(ability) && this.isBulletproofBlockedMove(moveId)) {
            return true;
        }
        // Good as Gold blocks every non-damaging move, whatever its status key.
        if (!this.isDamagingMove(moveTemplate) && "goodasgold".equals(ability)) {
            return true;
        }
        if (this.isDamagingMove(moveTemplate) && "wonderguard".equals(ability)) {
            // Wonder Guard lets a damaging move through only when it is more than neutral, so 1.0
            // is blocked and 2.0 is not.
            return this.getEffectiveness(moveId, moveType, target, targetBattlePokemon) <= 1.0;
        }
        return false;
    }

    private boolean fallbackCanAffectWithStatus(String statusKey, Pokemon target, @Nullable BattlePokemon targetBattlePokemon) {
        String ability = this.abilityKey(target);
        String normalizedStatus = normalizeKey(statusKey);
        // Only Purifying Salt uses this set; volatile effects such as confusion still get past it.
        boolean nonVolatileStatus = NON_VOLATILE_STATUS_KEYS.contains(normalizedStatus);
        if ("goodasgold".equals(ability)) {
            return false;
        }
        if ("purifyingsalt".equals(ability) && nonVolatileStatus) {
            return false;
        }
        boolean hasFire = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.FIRE);
        boolean hasElectric = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.ELECTRIC);
        boolean hasGrass = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.GRASS);
        boolean hasPoison = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.POISON);
        boolean hasSteel = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.STEEL);
        boolean hasGhost = this.hasElementalType(target, targetBattlePokemon, ElementalTypes.GHOST);
        // Status keys not listed here are treated as able to land.
        return switch (normalizedStatus) {
            case "brn", "burn" -> !hasFire && !ability.equals("waterbubble") && !ability.equals("waterveil") && !ability.equals("flareboost") && !ability.equals("guts") && !ability.equals("magicguard");
            case "par", "paralysis" -> !hasElectric && !ability.equals("limber") && !ability.equals("guts");
            case "slp", "sleep" -> !hasGrass && !ability.equals("insomnia") && !ability.equals("sweetveil");
            case "confusion", "confuse" -> !(ability.equals("owntempo") || ability.equals("oblivious"));
            case "psn", "poison", "tox", "toxic" -> !hasPoison && !hasSteel && !ability.equals("immunity") && !ability.equals("poisonheal") && !ability.equals("guts") && !ability.equals("magicguard");
            case "cursed" -> !hasGhost && !ability.equals("magicguard");
            case "leech" -> !hasGrass && !ability.equals("liquidooze") && !ability.equals("magicguard");
            default -> true;
        };
    }

    private boolean hasElementalType(Pokemon pokemon, @Nullable BattlePokemon battlePokemon, @Nullable ElementalType type) {
        if (type == null) {
            return false;
        }
        String expectedType = this.typeKey(type);
        for (ElementalType pokemonType : this.getCurrentTypes(pokemon, battlePokemon)) {
            if (!expectedType.equals(this.typeKey(pokemonType))) continue;
            return true;
        }
        return false;
    }

    private boolean isTypeImmuneByAbility(Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable ElementalType moveType) {
        if (moveType == null) {
            return false;
        }
        Ability ability = target.getAbility();
        if (ability == null) {
            return false;
        }
        String abilityKey = normalizeKey(ability.getName());
        // Levitate gives no Ground immunity while that immunity is suppressed.
        if (this.suppressGroundImmunity(moveType, targetBattlePokemon) && "levitate".equals(abilityKey)) {
            return false;
        }
        String immuneType = this.getTypeImmuneAbilities().get(abilityKey);
        return this.typeKey(moveType).equals(immuneType);
    }

    private boolean isTypeImmuneByTyping(Pokemon target, @Nullable BattlePokemon targetBattlePokemon, @Nullable ElementalType moveType) {
        if (moveType == null) {
            return false;
        }
        String moveTypeKey = this.typeKey(moveType);
        Set<String> immuneTypes = FALLBACK_TYPE_IMMUNITIES.get(moveTypeKey);
        boolean suppressGroundImmunity = this.suppressGroundImmunity(moveType, targetBattlePokemon);
        if (immuneTypes != null) {
            for (ElementalType targetType : this.getCurrentTypes(target, targetBattlePokemon)) {
                String targetTypeKey = this.typeKey(targetType);
                // This reads as (suppressed and Flying) or not immune. A Flying defender is
                // skipped while ground immunity is suppressed, and any other type is skipped
                // unless the move type lists it as immune.
                if (suppressGroundImmunity && "flying".equals(targetTypeKey) || !immuneTypes.contains(targetTypeKey)) continue;
                return true;
            }
        }
        // Any zero chart product also counts as immunity, which covers Air Balloon and immunities
        // the local table does not list.
        return this.getEffectiveness(moveType, target, targetBattlePokemon) <= 0.0;
    }

    private Map<String, String> getStatusMoves() {
        Map<String, String> localCache = cachedStatusMoves;
        if (localCache != null) {
            return localCache;
        }
        // Local entries go in first, so the utility's entries override them on the same key. Pairs
        // that are not both Strings are skipped.
        Map<String, String> merged = new HashMap<>(FALLBACK_STATUS_MOVES);
        this.tryResolveAiUtilityMethod();
        Method getter = aiUtilityStatusMovesGetterMethod;
        if (getter != null && aiUtilityInstance != null) {
            try {
                Object result = getter.invoke(aiUtilityInstance);
                if (result instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        if (!(key instanceof String keyString) || !(value instanceof String valueString)) continue;
                        merged.put(normalizeKey(keyString), normalizeKey(valueString));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // The immutable result is cached even when the utility is unavailable, so a map built only
        // from local entries is kept for the life of the class. Two threads arriving first may
        // each build it, and the last write is kept.
        localCache = Map.copyOf(merged);
        cachedStatusMoves = localCache;
        return localCache;
    }

    // Merges the built-in fallback table with the one exposed reflectively by the AI utility, cached once.
    private Map<String, String> getTypeImmuneAbilities() {
        // Read the volatile field once so the null check and the return see the same map. Two
        // threads racing here may both build the table, and whichever stores last wins; each
        // publishes a complete immutable copy.
        Map<String, String> localCache = cachedTypeImmuneAbilities;
        if (localCache != null) {
            return localCache;
        }

        // Fallback entries go in first, so any reflective entry with the same normalized key
        // overrides them.
        Map<String, String> merged = new HashMap<>(FALLBACK_TYPE_IMMUNE_ABILITIES);
        tryResolveAiUtilityMethod();
        Method getter = aiUtilityTypeImmuneAbilitiesGetterMethod;
        if (getter != null && aiUtilityInstance != null) {
            try {
                Object result = getter.invoke(aiUtilityInstance);
                if (result instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        Object key = entry.getKey();
                        Object value = entry.getValue();
                        // Entries whose key is not a String or whose value is not an ElementalType
                        // are skipped silently.
                        if (key instanceof String keyString && value instanceof ElementalType type) {
                            merged.put(normalizeKey(keyString), typeKey(type));
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        // The copy is immutable so no caller can change the shared cache.
        localCache = Map.copyOf(merged);
        cachedTypeImmuneAbilities = localCache;
        return localCache;
    }

    // Merges the built-in setup boost table with the one exposed reflectively by the AI utility, cached once.
    private Map<String, Map<Stat, Integer>> getBoostFromMoves() {
        Map<String, Map<Stat, Integer>> localCache = cachedBoostFromMoves;
        if (localCache != null) {
            return localCache;
        }

        Map<String, Map<Stat, Integer>> merged = new HashMap<>(FALLBACK_SETUP_MOVE_BOOSTS);
        tryResolveAiUtilityMethod();
        Method getter = aiUtilityBoostFromMovesGetterMethod;
        if (getter != null && aiUtilityInstance != null) {
            try {
                Object result = getter.invoke(aiUtilityInstance);
                if (result instanceof Map<?, ?> map) {
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        // Malformed outer entries are skipped one by one instead of aborting the
                        // whole merge.
                        if (!(entry.getKey() instanceof String keyString) || !(entry.getValue() instanceof Map<?, ?> rawBoostMap)) {
                            continue;
                        }
                        Map<Stat, Integer> boosts = new HashMap<>();
                        for (Map.Entry<?, ?> boostEntry : rawBoostMap.entrySet()) {
                            if (!(boostEntry.getKey() instanceof Stat stat) || !(boostEntry.getValue() instanceof Number number)) {
                                continue;
                            }
                            // Numbers are truncated with intValue, so a boost of 1.9 becomes 1.
                            boosts.put(stat, number.intValue());
                        }

                        // A move whose reflective boosts all fail the checks is not written, so
                        // any fallback entry for that move survives.
                        if (!boosts.isEmpty()) {
                            merged.put(normalizeKey(keyString), Map.copyOf(boosts));
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        localCache = Map.copyOf(merged);
        cachedBoostFromMoves = localCache;
        return localCache;
    }

    @Nullable
    private ElementalType resolveActiveTeraType(@Nullable Pokemon originalPokemon, @Nullable BattlePokemon battlePokemon) {
        // Applied tera from the aspect wins over the persistent-data flag. A stellar or blank tera
        // type yields the Pokemon's own types, so this still returns non-null, namely the first
        // own type.
        Pokemon livePokemon = getLiveBattlePokemon(originalPokemon, battlePokemon);
        List<ElementalType> appliedTeraTypes = getAppliedTeraTypes(livePokemon);
        if (!appliedTeraTypes.isEmpty()) {
            return appliedTeraTypes.getFirst();
        }
        List<ElementalType> persistentTeraTypes = getPersistentTeraTypes(livePokemon);
        if (!persistentTeraTypes.isEmpty()) {
            return persistentTeraTypes.getFirst();
        }
        return null;
    }

    private boolean hasActiveTeraType(@Nullable Pokemon originalPokemon, @Nullable BattlePokemon battlePokemon) {
        return resolveActiveTeraType(originalPokemon, battlePokemon) != null;
    }

    private List<ElementalType> getCurrentTypes(@Nullable Pokemon originalPokemon, @Nullable BattlePokemon battlePokemon) {
        Pokemon livePokemon = getLiveBattlePokemon(originalPokemon, battlePokemon);
        if (livePokemon == null) {
            return List.of();
        }

        // Type sources are tried in order: aspect tera, persistent tera, Showdown request, live
        // Pokemon, original Pokemon. The first non-empty one wins.
        List<ElementalType> appliedTeraTypes = getAppliedTeraTypes(livePokemon);
        if (!appliedTeraTypes.isEmpty()) {
            return appliedTeraTypes;
        }

        List<ElementalType> persistentTeraTypes = getPersistentTeraTypes(livePokemon);
        if (!persistentTeraTypes.isEmpty()) {
            return persistentTeraTypes;
        }

        List<ElementalType> requestTypes = getRequestSideTypes(battlePokemon);
        if (!requestTypes.isEmpty()) {
            return requestTypes;
        }

        List<ElementalType> liveTypes = readPokemonTypes(livePokemon);
        if (!liveTypes.isEmpty()) {
            return liveTypes;
        }

        // The original Pokemon is read only when it differs from the live one; otherwise its types
        // were already read just above.
        if (livePokemon != originalPokemon) {
            return readPokemonTypes(originalPokemon);
        }

        return List.of();
    }

    @Nullable
    private Pokemon getLiveBattlePokemon(@Nullable Pokemon originalPokemon, @Nullable BattlePokemon battlePokemon) {
        // Sources are preferred in this order: the entity's Pokemon, then the effected Pokemon,
        // then the original. Any exception falls through to the next source.
        if (battlePokemon == null) {
            return originalPokemon;
        }

        try {
            if (battlePokemon.getEntity() != null && battlePokemon.getEntity().getPokemon() != null) {
                return battlePokemon.getEntity().getPokemon();
            }
        } catch (Throwable ignored) {
        }

        try {
            return battlePokemon.getEffectedPokemon() != null ? battlePokemon.getEffectedPokemon() : originalPokemon;
        } catch (Throwable ignored) {
            return originalPokemon;
        }
    }

    private List<ElementalType> getAppliedTeraTypes(@Nullable Pokemon pokemon) {
        String teraAspect = findTeraAspect(pokemon);
        if (teraAspect == null) {
            return List.of();
        }

        // 5 is the length of "tera_", so "cobblemon:tera_fire" gives "fire". findTeraAspect has
        // already lowercased the aspect, and neither accepted prefix contains "tera_" before that
        // point.
        String teraType = teraAspect.substring(teraAspect.indexOf("tera_") + 5).trim();
        // Stellar or an empty suffix means the Pokemon keeps its own types.
        if (teraType.isBlank() || "stellar".equals(teraType)) {
            return readPokemonTypes(pokemon);
        }
        ElementalType elementalType = resolveElementalType(teraType);
        return elementalType != null ? List.of(elementalType) : List.of();
    }

    private List<ElementalType> getPersistentTeraTypes(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return List.of();
        }

        try {
            // The tera type is only used when the persistent flag is set and a tera type exists.
            if (!pokemon.getPersistentData().method_10577("is_tera") || pokemon.getTeraType() == null) {
                return List.of();
            }

            String teraType = pokemon.getTeraType().showdownId();
            // The id is normalized before the stellar comparison so case and punctuation do not
            // matter.
            if (teraType == null || teraType.isBlank() || "stellar".equals(normalizeKey(teraType))) {
                return readPokemonTypes(pokemon);
            }
            ElementalType elementalType = resolveElementalType(teraType);
            return elementalType != null ? List.of(elementalType) : List.of();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    @Nullable
    private String findTeraAspect(@Nullable Pokemon pokemon) {
        if (pokemon == null || pokemon.getAspects() == null || pokemon.getAspects().isEmpty()) {
            return null;
        }

        for (String aspect : pokemon.getAspects()) {
            if (aspect == null) {
                continue;
            }

            // Matching ignores case and surrounding spaces. The normalized aspect, not the raw
            // one, is returned.
            String normalizedAspect = aspect.trim().toLowerCase(Locale.ROOT);
            if (normalizedAspect.startsWith("msd:tera_") || normalizedAspect.startsWith("cobblemon:tera_")) {
                return normalizedAspect;
            }
        }

        return null;
    }

    private List<ElementalType> readPokemonTypes(@Nullable Pokemon pokemon) {
        if (pokemon == null) {
            return List.of();
        }

        List<ElementalType> types = new ArrayList<>();
        for (ElementalType type : pokemon.getTypes()) {
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    private List<ElementalType> getRequestSideTypes(@Nullable BattlePokemon battlePokemon) {
        if (battlePokemon == null
                || battlePokemon.getActor() == null
                || battlePokemon.getActor().getRequest() == null
                || battlePokemon.getActor().getRequest().getSide() == null
                || battlePokemon.getActor().getRequest().getSide().getPokemon() == null) {
            return List.of();
        }

        for (ShowdownPokemon showdownPokemon : battlePokemon.getActor().getRequest().getSide().getPokemon()) {
            // Entries are matched by UUID. The first match decides the result, even when it has no
            // types.
            if (showdownPokemon == null || !battlePokemon.getUuid().equals(showdownPokemon.getUuid())) {
                continue;
            }

            List<String> rawTypes = showdownPokemon.getTypes();
            // Current types are preferred; base types are used only when the current list is null
            // or empty.
            if (rawTypes == null || rawTypes.isEmpty()) {
                rawTypes = showdownPokemon.getBaseTypes();
            }

            if (rawTypes == null || rawTypes.isEmpty()) {
                return List.of();
            }

            List<ElementalType> resolvedTypes = new ArrayList<>();
            for (String rawType : rawTypes) {
                ElementalType elementalType = resolveElementalType(rawType);
                if (elementalType != null) {
                    resolvedTypes.add(elementalType);
                }
            }
            // Type names that do not resolve are dropped; if none resolve, the result is empty.
            return resolvedTypes.isEmpty() ? List.of() : List.copyOf(resolvedTypes);
        }

        return List.of();
    }

    @Nullable
    private ShowdownMoveset getRequestMoveset(@Nullable ActiveBattlePokemon activeBattlePokemon) {
        if (activeBattlePokemon == null
                || activeBattlePokemon.getActor() == null
                || activeBattlePokemon.getActor().getRequest() == null
                || activeBattlePokemon.getActor().getRequest().getActive() == null) {
            return null;
        }

        List<ActiveBattlePokemon> actorActivePokemon = activeBattlePokemon.getActor().getActivePokemon();
        List<ShowdownMoveset> activeMovesets = activeBattlePokemon.getActor().getRequest().getActive();
        if (actorActivePokemon == null || activeMovesets == null || activeMovesets.isEmpty()) {
            return null;
        }

        // Actor active slots and request movesets are matched by position. Null slots are skipped
        // but still advance the index, which keeps the two lists aligned.
        for (int index = 0; index < actorActivePokemon.size(); index++) {
            ActiveBattlePokemon actorActive = actorActivePokemon.get(index);
            if (actorActive == null) {
                continue;
            }

            // Identity is checked first, then UUID, since the same battler may be held by a
            // different ActiveBattlePokemon object.
            if (actorActive == activeBattlePokemon) {
                // A slot past the end of the moveset list yields null rather than an exception.
                return index < activeMovesets.size() ? activeMovesets.get(index) : null;
            }

            BattlePokemon actorBattlePokemon = actorActive.getBattlePokemon();
            BattlePokemon currentBattlePokemon = activeBattlePokemon.getBattlePokemon();
            if (actorBattlePokemon != null && currentBattlePokemon != null && actorBattlePokemon.getUuid().equals(currentBattlePokemon.getUuid())) {
                return index < activeMovesets.size() ? activeMovesets.get(index) : null;
            }
        }

        return null;
    }

    private boolean isRequestTrapped(@Nullable ActiveBattlePokemon activeBattlePokemon) {
        ShowdownMoveset moveset = getRequestMoveset(activeBattlePokemon);
        // A Pokemon is only treated as trapped when its request moveset is found.
        return moveset != null && moveset.getTrapped();
    }

    @Nullable
    private ElementalType resolveElementalType(@Nullable String rawType) {
        return rawType == null || rawType.isBlank() ? null : ElementalTypes.get(rawType.trim());
    }

    private String normalizeKey(String value) {
        // Strips everything except lowercase letters and digits, so "King's Shield" becomes
        // "kingsshield". Null or blank input gives "". The move id sets above are stored in this
        // form.
        return value == null || value.isBlank() ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private String typeKey(@Nullable ElementalType type) {
        if (type == null) {
            return "";
        }

        // The Showdown id is preferred, with the display name used only when it is missing or
        // blank.
        String showdown = type.getShowdownId();
        if (showdown != null && !showdown.isBlank()) {
            return normalizeKey(showdown);
        }

        return normalizeKey(type.getName());
    }

    /**
     * Produces a diagnostic string such as "[fire, flying]".
     */
    private String typeKeys(Pokemon pokemon, @Nullable BattlePokemon battlePokemon) {
        if (pokemon == null) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        for (ElementalType type : getCurrentTypes(pokemon, battlePokemon)) {
            if (!first) {
                builder.append(", ");
            }
            builder.append(typeKey(type));
            first = false;
        }
        builder.append(']');
        return builder.toString();
    }

    @Nullable
    private MoveTemplate resolveMoveTemplate(String moveId) {
        if (moveId == null || moveId.isBlank()) {
            return null;
        }

        MoveTemplate moveTemplate = Moves.getByName(moveId);
        if (moveTemplate != null) {
            return moveTemplate;
        }

        String normalized = normalizeKey(moveId);
        // When normalizing does not change the id, the second lookup would repeat the first, so it
        // is skipped.
        if (normalized.isBlank() || normalized.equals(moveId)) {
            return null;
        }

        return Moves.getByName(normalized);
    }

    /**
     * Builds a diagnostic line per move, for example
     * "Tackle{canUse=true,pp=35,must=false,normalized=tackle,template=yes,status=-}".
     */
    private String describeMovePool(List<InBattleMove> moves) {
        if (moves == null || moves.isEmpty()) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        for (InBattleMove move : moves) {
            if (!first) {
                builder.append(", ");
            }

            String rawId = move.getId();
            String normalized = normalizeKey(rawId);
            MoveTemplate template = resolveMoveTemplate(rawId);
            String status = resolveStatusMoveKey(normalized);
            builder.append(rawId)
                    .append("{canUse=").append(move.canBeUsed())
                    .append(",pp=").append(move.getPp())
                    .append(",must=").append(move.mustBeUsed())
                    .append(",normalized=").append(normalized)
                    .append(",template=").append(template != null ? "yes" : "no")
                    .append(",status=").append(status != null ? status : "-")
                    .append('}');
            first = false;
        }
        builder.append(']');
        return builder.toString();
    }

    // Drops or corrects the chosen target so it matches the move's legal target list.
    private MoveChoice enforceTargetLegality(
            ActiveBattlePokemon activeBattlePokemon,
            ShowdownMoveset moveset,
            MoveChoice choice,
            PokemonBattle battle,
            boolean strictLogging
    ) {
        InBattleMove selectedMove = null;
        // The move is matched by its exact raw id, not the normalized one.
        for (InBattleMove move : moveset.getMoves()) {
            if (choice.moveId().equals(move.getId())) {
                selectedMove = move;
                break;
            }
        }

        // Unknown moves and moves without a target kind are returned unchanged.
        if (selectedMove == null || selectedMove.getTarget() == null) {
            return choice;
        }

        List<Targetable> validTargets;
        try {
            Function1<Targetable, List<Targetable>> targetListProvider = selectedMove.getTarget().getTargetList();
            validTargets = targetListProvider != null ? targetListProvider.invoke(activeBattlePokemon) : null;
        } catch (Exception exception) {
            if (strictLogging) {
                WildBattleAPIMod.LOGGER.warn("[{}] strict-target-validate-error move={} battle={} actor={} reason={}",
                        WildBattleAPIMod.MOD_ID,
                        choice.moveId(),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid(),
                        exception.getClass().getSimpleName());
            }
            // If the target list cannot be built, the choice is kept as it was.
            return choice;
        }

        // A null or empty target list is treated as a move that takes no explicit target.
        boolean requiresExplicitTarget = validTargets != null && !validTargets.isEmpty();
        if (!requiresExplicitTarget) {
            if (choice.targetPnx() == null || choice.targetPnx().isBlank()) {
                return choice;
            }

            if (strictLogging) {
                WildBattleAPIMod.LOGGER.debug("[{}] strict-target-cleared move={} droppedTarget={} battle={} actor={}",
                        WildBattleAPIMod.MOD_ID,
                        choice.moveId(),
                        choice.targetPnx(),
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid());
            }
            // A target given for a move that takes none is dropped, keeping the move and its
            // score.
            return new MoveChoice(choice.moveId(), null, choice.score());
        }

        String selectedTarget = choice.targetPnx();
        if (selectedTarget != null && !selectedTarget.isBlank()) {
            for (Targetable targetable : validTargets) {
                if (selectedTarget.equals(targetable.getPNX())) {
                    return choice;
                }
            }
        }

        // Otherwise the first listed target with a non-blank PNX replaces the chosen one. If no
        // such target exists, the choice is returned unchanged.
        for (Targetable targetable : validTargets) {
            String pnx = targetable.getPNX();
            if (pnx == null || pnx.isBlank()) {
                continue;
            }

            if (strictLogging) {
                WildBattleAPIMod.LOGGER.debug("[{}] strict-target-corrected move={} oldTarget={} newTarget={} battle={} actor={}",
                        WildBattleAPIMod.MOD_ID,
                        choice.moveId(),
                        choice.targetPnx(),
                        pnx,
                        battle.getBattleId(),
                        activeBattlePokemon.getActor().getUuid());
            }
            return new MoveChoice(choice.moveId(), pnx, choice.score());
        }

        return choice;
    }

    private List<ActiveBattlePokemon> inferLikelyTargets(ActiveBattlePokemon activeBattlePokemon, String moveId, MoveTemplate moveTemplate) {
        String normalizedMoveId = normalizeKey(moveId);
        // Only these recognized move kinds get inferred targets; any other move gets an empty
        // list.
        boolean supportsExplicitTarget = isDamagingMove(moveTemplate)
                || RECOVERY_UTILITY_MOVES.contains(normalizedMoveId)
                || resolveStatusMoveKey(normalizedMoveId) != null
                || isStatusCureUtilityMove(normalizedMoveId)
                || SUBSTITUTE_UTILITY_MOVES.contains(normalizedMoveId)
                || PROTECT_UTILITY_MOVES.contains(normalizedMoveId)
                || isRecognizedTacticalUtilityMove(normalizedMoveId)
                || isStatusPressureUtilityMove(normalizedMoveId)
                || isSetupUtilityMoveId(normalizedMoveId)
                || FIELD_SETUP_UTILITY_MOVES.contains(normalizedMoveId)
                || WEATHER_SETUP_MOVE_IDS.contains(normalizedMoveId)
                || isPriorityTerrainUtilityMove(normalizedMoveId);
        if (!supportsExplicitTarget) {
            return List.of();
        }

        // Only opposing battlers that still have a BattlePokemon and are not gone are kept, in the
        // side's own order.
        return activeBattlePokemon.getSide().getOppositeSide().getActivePokemon().stream()
                .filter(target -> target.getBattlePokemon() != null)
                .filter(target -> !target.isGone())
                .toList();
    }

    @Nullable
    private Pokemon resolveSelectedTargetPokemon(ActiveBattlePokemon activeBattlePokemon, MoveChoice bestChoice, MoveTemplate moveTemplate) {
        // An explicit PNX is resolved against all active battlers first. Inference is used only
        // when there is no PNX or it matches no battler.
        String targetPnx = bestChoice.targetPnx();
        if (targetPnx != null && !targetPnx.isBlank()) {
            for (Targetable targetable : activeBattlePokemon.getAllActivePokemon()) {
                if (!targetPnx.equals(targetable.getPNX())) {
                    continue;
                }

                Pokemon targetPokemon = asPokemon(targetable);
                if (targetPokemon != null) {
                    return targetPokemon;
                }
            }
        }

        List<ActiveBattlePokemon> inferredTargets = inferLikelyTargets(activeBattlePokemon, bestChoice.moveId(), moveTemplate);
        if (inferredTargets.isEmpty()) {
            return null;
        }

        // With no explicit match, the first inferred opponent is assumed.
        BattlePokemon battlePokemon = inferredTargets.getFirst().getBattlePokemon();
        return battlePokemon != null ? battlePokemon.getEffectedPokemon() : null;
    }

    @Nullable
    private Pokemon asPokemon(Targetable target) {
        if (target instanceof ActiveBattlePokemon active && active.getBattlePokemon() != null) {
            return active.getBattlePokemon().getEffectedPokemon();
        }
        return null;
    }

}
