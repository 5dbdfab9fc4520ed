package agenda;

/** A screen that keeps the personal agenda: the sync, the agenda loader and the poll list call it back. */
public interface AgendaListener {

    /** Adds the session (a DataRecord) through the server. */
    void addToAgenda(Object session);

    /** Stores the session (a DataRecord) in the local agenda. */
    void saveAgendaLocally(Object session, boolean currentEventIsInAgendaServer);

    /** Takes the session out of the local agenda; replacement, when not null, goes in instead. */
    void removeFromAgenda(Object session, Object replacement);

    /** Reloads the event's agenda data from the server. */
    void loadAgendaEvent();

    /** Reloads the session's polls. */
    void refreshPolls();
}
