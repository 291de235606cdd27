package co.prisator.hbmx;

/**
 * Voice effect choices; NONE is what the picker maps to its normal button.
 */
public enum AudioEffect {
    NONE,
    ROBOT,
    HELIUM,
    MACHO,
    ECHO,
    GOD,
    CHORUS,
    CYBORG,
    GADGET,
    EXCITED,
    KAPUT,
    WACKO,
    GIRL,
    CHIPMUNK
}
