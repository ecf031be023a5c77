delete from {prefix}JourneyJourneyStop
where journeyStopId not in (select id from {prefix}JourneyStop)
