select jl.journeyId, jl.journeyLegId
from {prefix}JourneyJourneyLeg jl
join {prefix}JourneyLeg l on l.id = jl.journeyLegId
left join {prefix}PositionRecord s on s.id = l.startPosRecId
left join {prefix}PositionRecord e on e.id = l.endPosRecId
where s.logId = {posLogId} or e.logId = {posLogId}
order by s.dateTime, l.id
