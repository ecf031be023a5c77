select 'journey_' || parts.journeyId as name,
cast(strftime('%s', min(parts.startDateTime)) as integer) as startDateTime,
cast(strftime('%w', min(parts.startDateTime), 'localtime') as integer) as dayName,
strftime('%H:%M', min(parts.startDateTime), 'localtime') as startTime,
strftime('%H:%M', max(parts.endDateTime), 'localtime') as endTime
from (
 select jl.journeyId as journeyId, s.dateTime as startDateTime, e.dateTime as endDateTime
 from {prefix}JourneyJourneyLeg jl
 join {prefix}JourneyLeg l on l.id = jl.journeyLegId
 join {prefix}PositionRecord s on s.id = l.startPosRecId
 join {prefix}PositionRecord e on e.id = l.endPosRecId
 union all
 select js.journeyId, s.dateTime, e.dateTime
 from {prefix}JourneyJourneyStop js
 join {prefix}JourneyStop p on p.id = js.journeyStopId
 join {prefix}PositionRecord s on s.id = p.startPosRecId
 join {prefix}PositionRecord e on e.id = p.endPosRecId
) parts
join {prefix}Journey j on j.id = parts.journeyId
group by parts.journeyId
having strftime('%Y-%m', min(parts.startDateTime), 'localtime') = '{monthName}'
order by min(parts.startDateTime), parts.journeyId
