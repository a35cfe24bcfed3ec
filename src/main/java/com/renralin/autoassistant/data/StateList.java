/*
 * Holds only the fixed province names, which getState hands to the pickers.
 */
package com.renralin.autoassistant.data;

/*
 * The Italian provinces in the order the province pickers show them. A user record stores the
 * position + 1, so that 0 means no province.
 */
public class StateList {
    /**
     * The order is part of the stored data. "Firenze" sits at position 33, so a user who picks it
     * is saved with state 34, and inserting or moving a name would shift every stored province
     * after it.
     */
    private final String[] states = {"Agrigento", "Alessandria", "Ancona", "Aosta", "Arezzo",
            "Ascoli Piceno", "Asti", "Avellino", "Bari", "Barletta-Andria-Trani", "Belluno",
            "Benevento", "Bergamo", "Biella", "Bologna", "Bolzano", "Brescia", "Brindisi",
            "Cagliari", "Caltanissetta", "Campobasso", "Caserta", "Catania", "Catanzaro", "Chieti",
            "Como", "Cosenza", "Cremona", "Crotone", "Cuneo", "Enna", "Fermo", "Ferrara", "Firenze",
            "Foggia", "Forlì-Cesena", "Frosinone", "Genova", "Gorizia", "Grosseto", "Imperia",
            "Isernia", "L'Aquila", "La Spezia", "Latina", "Lecce", "Lecco", "Livorno", "Lodi",
            "Lucca", "Macerata", "Mantova", "Massa-Carrara", "Matera", "Messina", "Milano",
            "Modena", "Monza e Brianza", "Napoli", "Novara", "Nuoro", "Oristano", "Padova",
            "Palermo", "Parma", "Pavia", "Perugia", "Pesaro e Urbino", "Pescara", "Piacenza", "Pisa",
            "Pistoia", "Pordenone", "Potenza", "Prato", "Ragusa", "Ravenna", "Reggio Calabria",
            "Reggio Emilia", "Rieti", "Rimini", "Roma", "Rovigo", "Salerno", "Sassari", "Savona",
            "Siena", "Siracusa", "Sondrio", "Sud Sardegna", "Taranto", "Teramo", "Terni", "Torino",
            "Trapani", "Trento", "Treviso", "Trieste", "Udine", "Varese", "Venezia",
            "Verbano-Cusio-Ossola", "Vercelli", "Verona", "Vibo Valentia", "Vicenza", "Viterbo"};

    /**
     * Returns the array itself, not a copy, so writing into it changes what later callers of this
     * instance see.
     */
    public String[] getState() {
        return states;
    }
}
