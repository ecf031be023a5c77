delete from {prefix}JourneyLegAttribute
where journeyLegId in (
 select l.id from {prefix}JourneyLeg l
 where l.startPosRecId in (select id from {prefix}PositionRecord where logId = {posLogId})
 or l.endPosRecId in (select id from {prefix}PositionRecord where logId = {posLogId})
)
