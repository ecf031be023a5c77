delete from {prefix}JourneyJourneyLeg
where journeyLegId not in (select id from {prefix}JourneyLeg)
