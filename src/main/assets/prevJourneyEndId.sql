select l.endPosRecId, cast(strftime('%s', e.dateTime) as integer) as endDateTime
from {prefix}JourneyJourneyLeg jl
join {prefix}JourneyLeg l on l.id = jl.journeyLegId
join {prefix}PositionRecord e on e.id = l.endPosRecId
where jl.journeyId = {journeyId}
and cast(strftime('%s', e.dateTime) as integer) <= {endDateTime}
order by e.dateTime desc, l.id desc
limit 1
