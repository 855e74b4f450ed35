/**
 * The array order gives the team numbers 0 to 7.
 */
public class TeamNames {
    // Team 0 wears yellow; team 5 uses skin palette 2 and team 6 skin palette 1.
    public static final String[] names = {"Brazil", "Czechia", "France", "Germany", "Italy", "Japan", "Cameroon", "England"};
}
