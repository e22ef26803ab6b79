/**
 * HuntingAnimal — an animal of the play scene: an Actor created for each record of the area.
 */
public class HuntingAnimal extends Actor {

    /** The animal the play scene has active; null: none. */
    static HuntingAnimal activeAnimal;

    static void clearActiveAnimal(HuntingAnimal animal) {
        activeAnimal = animal;
    }
}
