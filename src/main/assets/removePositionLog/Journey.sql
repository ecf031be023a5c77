delete from {prefix}Journey
where id in (select journeyId from {prefix}PositionLogJourney where posLogId = {posLogId})
and id not in (select journeyId from {prefix}JourneyJourneyLeg)
and id not in (select journeyId from {prefix}JourneyJourneyStop)
and id not in (select journeyId from {prefix}PositionLogJourney where posLogId <> {posLogId})
