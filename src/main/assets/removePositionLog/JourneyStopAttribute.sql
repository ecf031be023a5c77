delete from {prefix}JourneyStopAttribute
where journeyStopId in (
 select p.id from {prefix}JourneyStop p
 where p.startPosRecId in (select id from {prefix}PositionRecord where logId = {posLogId})
 or p.endPosRecId in (select id from {prefix}PositionRecord where logId = {posLogId})
)
